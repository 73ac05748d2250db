/*
 * Tests the watermarking client with a 400x160 black RGB image that has one blue pixel in its
 * bottom-right corner. The image goes in three ways: as an in-memory image, as a PNG file on disk
 * and as a PNG upload. Each client comes from its own Spring context built by a package scan, so a
 * property map can change the default text. Results are checked for height, for the untouched
 * corner and for drawn pixels in a band of rows. Default-text cases compare whole pixel arrays
 * against an explicit-text call.
 */
package cn.obdevik.watermark;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.mock.web.MockMultipartFile;

class WaterMarkClientTest {
    private final BufferedImage source = new BufferedImage(400, 160, BufferedImage.TYPE_INT_RGB);
    private final WaterMarkClient client = client(Map.of());

    {
        // This is the only non-black pixel, and assertMarked expects it unchanged, so the mark
        // must leave that corner alone.
        source.setRGB(399, 159, 0xFF0000FF);
    }

    // The bean as a Spring application gets it, by a component scan.
    private static WaterMarkClient client(Map<String, Object> properties) {
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst puts the map ahead of the other property sources, so a key such as
        // obdevik.mark.name set here overrides any other value for it.
        context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("test", properties));
        context.scan("cn.obdevik.watermark");
        context.refresh();
        return context.getBean(WaterMarkClient.class);
    }

    private MockMultipartFile upload() throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(source, "png", png);
        // Each call encodes a fresh PNG upload with part name "file" and no original filename or
        // content type.
        return new MockMultipartFile("file", png.toByteArray());
    }

    private static int[] pixels(BufferedImage image) {
        // Returns all 400x160 pixels as packed ARGB ints, row by row with a scan size of 400, for
        // whole-image equality checks.
        return image.getRGB(0, 0, 400, 160, null, 0, 400);
    }

    // The blue corner stays; text is drawn just above the middle.
    private static void assertMarked(BufferedImage marked) {
        assertEquals(160, marked.getHeight());
        assertEquals(0xFF0000FF, marked.getRGB(399, 159));
        // Covers rows 50 to 79 across the full width; since the source is black apart from the
        // corner, any pixel that is not opaque black here means something was drawn.
        assertTrue(Arrays.stream(marked.getRGB(0, 50, 400, 30, null, 0, 400)).anyMatch(p -> p != 0xFF000000));
    }

    @Test
    void marksAnImage() {
        assertMarked(client.mark(source));
    }

    @Test
    void marksAnImageFile(@TempDir File dir) throws IOException {
        File file = new File(dir, "in.png");
        ImageIO.write(source, "png", file);
        assertMarked(client.mark(file.getPath()));
    }

    @Test
    void defaultTextIsSampleOrTheProperty() throws IOException {
        // With no property set, the no-text upload call must give exactly the pixels of an
        // explicit call with the fixed default string.
        assertArrayEquals(pixels(client.mark(upload(), "示例水印")), pixels(client.mark(upload())));
        // With obdevik.mark.name set, the no-text call must instead match an explicit call with
        // that value.
        WaterMarkClient named = client(Map.of("obdevik.mark.name", "Hello"));
        assertArrayEquals(pixels(client.mark(upload(), "Hello")), pixels(named.mark(upload())));
    }

    @Test
    void marksAnUploadWithTheGivenText() throws IOException {
        assertMarked(client.mark(upload(), "Hello"));
        // Bytes that ImageIO cannot decode must surface as an IOException.
        assertThrows(IOException.class, () -> client.mark(new MockMultipartFile("file", "not an image".getBytes()), "Hello"));
    }

    @Test
    void refusesEmptyTextBeforeReadingTheUpload() {
        for (String content : new String[] {"", null}) {
            // A null file is passed, so the expected message can only come from a text check that
            // runs before the upload is touched.
            RuntimeException e = assertThrows(RuntimeException.class, () -> client.mark(null, content));
            assertEquals("水印不能为空", e.getMessage());
        }
    }
}
