package cn.obdevik.watermark;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockMultipartFile;

class WaterMarkClientTest {
    private static final int BLUE = new Color(0, 0, 200).getRGB();

    private final BufferedImage source = blueImage();

    private static BufferedImage blueImage() {
        BufferedImage image = new BufferedImage(400, 160, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(BLUE));
        g.fillRect(0, 0, 400, 160);
        g.dispose();
        return image;
    }

    /** The bean as a Spring application gets it: a component scan, with an optional obdevik.mark.name. */
    private static WaterMarkClient client(Map<String, Object> properties) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        context.scan("cn.obdevik.watermark");
        context.refresh();
        return context.getBean(WaterMarkClient.class);
    }

    private MockMultipartFile upload() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(source, "png", png);
        return new MockMultipartFile("file", png.toByteArray());
    }

    private static void assertMarked(BufferedImage marked) {
        assertEquals(400, marked.getWidth());
        assertEquals(160, marked.getHeight());
        assertEquals(BLUE, marked.getRGB(0, 0));
        boolean changed = false;
        for (int x = 0; x < 400; x++) {
            for (int y = 50; y < 80; y++) {
                changed |= marked.getRGB(x, y) != BLUE;
            }
        }
        assertTrue(changed, "no text drawn above the middle");
    }

    private static int[] pixels(BufferedImage image) {
        return image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
    }

    @Test
    void marksAnImage() {
        assertMarked(client(Map.of()).mark(source));
    }

    @Test
    void marksAnImageFile(@TempDir File dir) throws IOException {
        File file = new File(dir, "in.png");
        ImageIO.write(source, "png", file);
        assertMarked(client(Map.of()).mark(file.getPath()));
    }

    @Test
    void defaultTextIsSampleOrTheProperty() throws IOException {
        WaterMarkClient client = client(Map.of());
        assertArrayEquals(pixels(client.mark(upload(), "示例水印")), pixels(client.mark(upload())));
        WaterMarkClient named = client(Map.of("obdevik.mark.name", "Hello"));
        assertArrayEquals(pixels(named.mark(upload(), "Hello")), pixels(named.mark(upload())));
    }

    @Test
    void marksAnUploadWithTheGivenText() throws IOException {
        BufferedImage given = client(Map.of()).mark(upload(), "Hello");
        assertMarked(given);
        assertArrayEquals(pixels(client(Map.of("obdevik.mark.name", "Hello")).mark(upload())), pixels(given));
    }

    @Test
    void refusesEmptyTextBeforeReadingTheUpload() {
        WaterMarkClient client = client(Map.of());
        for (String content : new String[] {"", null}) {
            RuntimeException e = assertThrows(RuntimeException.class, () -> client.mark(null, content));
            assertEquals("水印不能为空", e.getMessage());
        }
    }
}
