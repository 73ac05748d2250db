/*
 * Draws half-transparent white bold text across the middle of an image and returns the result as a
 * new RGB BufferedImage. The path and upload overloads decode the source first and hand it to the
 * Image overload, which draws the configured text. The overload with content repeats those same
 * drawing steps with the caller's text. Uploads are decoded through read, and getWatermarkLength
 * measures the text so it can be centred.
 */
package cn.obdevik.watermark.client;

import cn.obdevik.common.util.StringUtils;
import cn.obdevik.watermark.WaterMarkClient;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service("waterMarkClient")
public class DefaultWaterMarkClient implements WaterMarkClient {
    /**
     * Text used by the overloads without content, taken from obdevik.mark.name, with a built-in
     * default when unset.
     */
    @Value("${obdevik.mark.name:示例水印}")
    private String waterMark;


    @Override
    public BufferedImage mark(Image image) {
        int srcImgWidth = image.getWidth(null);
        int srcImgHeight = image.getHeight(null);

        // TYPE_INT_RGB has no alpha channel, so transparent areas of the source do not carry over.
        BufferedImage bufImg = new BufferedImage(srcImgWidth, srcImgHeight, BufferedImage.TYPE_INT_RGB);

        Graphics2D g = bufImg.createGraphics();
        g.drawImage(image, 0, 0, srcImgWidth, srcImgHeight, null);
        g.setColor(new Color(255, 255, 255, 128));
        g.setFont(new Font("微软雅黑", Font.BOLD, 60));
        // Centres horizontally, e.g. width 800 and text width 240 give x = 280; y is the text
        // baseline, so the text sits just above the middle.
        int x = (srcImgWidth - getWatermarkLength(waterMark, g)) / 2;
        int y = srcImgHeight / 2;

        // 表示水印的具体位置
        g.drawString(waterMark, x, y);
        g.dispose();
        return bufImg;
    }

    @Override
    public BufferedImage mark(String imagePath) throws IOException {
        return mark(ImageIO.read(new File(imagePath)));
    }

    @Override
    public BufferedImage mark(MultipartFile file) throws IOException {
        return mark(read(file));
    }

    @Override
    public BufferedImage mark(MultipartFile file, String content) throws IOException {
        // Checked before the upload is read, so empty text fails without decoding anything.
        if (StringUtils.isEmpty(content)) {
            throw new RuntimeException("水印不能为空");
        }
        BufferedImage image = read(file);

        int srcImgWidth = image.getWidth(null);
        int srcImgHeight = image.getHeight(null);

        BufferedImage bufImg = new BufferedImage(srcImgWidth, srcImgHeight, BufferedImage.TYPE_INT_RGB);

        Graphics2D g = bufImg.createGraphics();
        g.drawImage(image, 0, 0, srcImgWidth, srcImgHeight, null);
        g.setColor(new Color(255, 255, 255, 128));
        g.setFont(new Font("微软雅黑", Font.BOLD, 60));
        int x = (srcImgWidth - getWatermarkLength(content, g)) / 2;
        int y = srcImgHeight / 2;

        // 表示水印的具体位置
        g.drawString(content, x, y);
        g.dispose();
        return bufImg;
    }

    /**
     * ImageIO.read returns null when no reader accepts the stream, so that case becomes an
     * IOException; try-with-resources closes the stream either way.
     */
    private static BufferedImage read(MultipartFile file) throws IOException {
        try (InputStream in = file.getInputStream()) {
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new IOException("不支持的图片格式");
            }
            return image;
        }
    }

    /**
     * Measures the text in the graphics' current font, so the font must be set before this call.
     */
    public int getWatermarkLength(String waterMarkContent, Graphics2D g) {
        return g.getFontMetrics(g.getFont()).charsWidth(waterMarkContent.toCharArray(), 0, waterMarkContent.length());
    }
}
