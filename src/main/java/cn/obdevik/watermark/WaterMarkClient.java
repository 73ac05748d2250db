/*
 * Declares watermarking operations that take an image from memory, a file path or an upload,
 * optionally with custom text, and return a BufferedImage.
 */
package cn.obdevik.watermark;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;

import org.springframework.web.multipart.MultipartFile;

public interface WaterMarkClient {

    BufferedImage mark(Image image);

    BufferedImage mark(String imagePath) throws IOException;

    BufferedImage mark(MultipartFile file) throws IOException;


    BufferedImage mark(MultipartFile file, String content) throws IOException;


}
