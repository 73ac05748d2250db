/*
 * Command-line example that marks an image and writes the result as PNG to the second argument.
 * Without a third argument, the path goes to mark(String) with the default text; with one, the
 * file is wrapped as an upload and marked with that text.
 */
package cn.obdevik.watermark;

import java.io.File;
import java.io.FileInputStream;

import javax.imageio.ImageIO;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.mock.web.MockMultipartFile;

// Example caller: WaterMarkExample <image> <out.png> [text].
// MockMultipartFile stands in for the upload that the web layer hands in.
public class WaterMarkExample {

    public static void main(String[] args) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("cn.obdevik.watermark")) {
            WaterMarkClient client = context.getBean(WaterMarkClient.class);
            ImageIO.write(args.length < 3 ? client.mark(args[0])
                    : client.mark(new MockMultipartFile("file", new FileInputStream(args[0])), args[2]),
                    "png", new File(args[1]));
        } catch (RuntimeException e) {
            // Only the message of a runtime failure is printed; checked exceptions, IOException
            // included, propagate out of main.
            System.out.println(e.getMessage());
        }
    }
}
