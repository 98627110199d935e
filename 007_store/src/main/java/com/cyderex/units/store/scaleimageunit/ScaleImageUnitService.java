package com.cyderex.units.store.scaleimageunit;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Element;

/**
 * Service class implementing the ScaleImage operation unit.
 */
public class ScaleImageUnitService extends AbstractService
    implements RTXOperationUnitService {

  /**
   * Default width of the scaled image from the configuration
   */
  private final int defaultWidth;

  /**
   * Default height of the scaled image from the configuration
   */
  private final int defaultHeight;

  /**
   * Default format of the scaled image from the configuration
   */
  private final String defaultFormat;

  /**
   * Constructor for the class.
   * 
   * @param id the service id
   * @param mgr the RTX manager
   * @param descr the corresponding RTX descriptor
   * @throws RTXException
   */
  public ScaleImageUnitService(String id, RTXManager mgr, Element descr)
      throws RTXException {
    super(id, mgr, descr);
    defaultWidth = NumberUtils
        .toInt(DescriptorHelper.getChildValue(descr, "Width", true, this), -1);
    defaultHeight = NumberUtils.toInt(
        DescriptorHelper.getChildValue(descr, "Height", true, this), -1);
    defaultFormat = DescriptorHelper.getChildValue(descr, "Format", false, this);
  }

  /**
   * @see com.cyderex.rtx.core.AbstractService#dispose()
   */
  public void dispose() {
    
  }

  /**
   * The execute operation for the operation unit. The operation bean can be
   * initialised from the following keys defined in the operationContext:
   * <ul>
   * <li><i>&lt;unitId&gt;</i>.image: RTXBLOBData, required. The image to be scaled.
   * <li><i>&lt;unitId&gt;</i>.name: String, optional. Name of the scaled image
   * <li><i>&lt;unitId&gt;</i>.width: Integer, optional. Overrides the default
   * width of the image
   * <li><i>&lt;unitId&gt;</i>.height: Integer, optional. Overrides the default
   * height of the image
   * <li><i>&lt;unitId&gt;</i>.fit: Boolean, optional. If true and both width
   * and height arguments are specified, fit to maximum 'box', preserving aspect
   * ratio
   * </ul>
   */
  public Object execute(Map operationContext, Map sessionContext)
      throws RTXException {
    ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
 
    /* Fill in bean values */
    RTXBLOBData imageBlobData = BLOBHelper.getRTXBLOBData(
        operationContext.get(getId() + ".image"), getManager());
    /*Return a success if no image is set*/
    if (imageBlobData == null) {
      bean.setResultCode("success");
      return bean;
    }
    String imageName = StringUtils.defaultIfEmpty(
        BeanHelper.asString(operationContext.get(getId() + ".name")),
        imageBlobData.getName());
    imageName = FilenameUtils.getName(imageName);
    String format = StringUtils.defaultIfEmpty(BeanHelper
        .asString(operationContext.get(getId() + ".format")), defaultFormat);
    if(!StringUtils.isBlank(format)){
      /* Change the file suffix with the format. */
      imageName = StringUtils.substringBeforeLast(imageName, ".") + "."+format.toLowerCase();
    }
    int width = NumberUtils.toInt(BeanHelper
        .asString(operationContext.get(getId() + ".width")), defaultWidth);
    int height = NumberUtils.toInt(BeanHelper
        .asString(operationContext.get(getId() + ".height")), defaultHeight);
    boolean fit = "true".equals(BeanHelper
        .asString(operationContext.get(getId() + ".fit")));

    OutputStream out = null;
    try {
      /* Get the image to be scaled. */
      BufferedImage bufImageSrc = getBufferedImage(imageBlobData);
      /*Scale to new instance of buffered image with the specified parameters*/
      BufferedImage bufImageTrg = getScaledInstance(bufImageSrc, width, height,
          fit);
      /* A format without alpha (e.g. JPEG) gets the image painted on white. */
      if (bufImageTrg.getColorModel().hasAlpha() && !ImageIO.getImageWriters(
          new ImageTypeSpecifier(bufImageTrg),
          StringUtils.substringAfterLast(imageName, ".")).hasNext()) {
        BufferedImage rgbImage = new BufferedImage(bufImageTrg.getWidth(),
            bufImageTrg.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g2 = rgbImage.createGraphics();
        g2.drawImage(bufImageTrg, 0, 0, Color.WHITE, null);
        g2.dispose();
        bufImageTrg = rgbImage;
      }
      /*Create a scaled file in the virtual upload folder and write the scaled image to it*/
      File scaledImageFile =  BLOBHelper.createVersionedFile(new File(
          getManager().getUploadDirectory() + "/" + "virtual"), imageName);
      out = new FileOutputStream(scaledImageFile);
      BLOBHelper.registerVirtualFile(operationContext, scaledImageFile);
      if (!ImageIO.write(bufImageTrg, StringUtils.substringAfterLast(imageName, "."),
          out)) {
        throw new RTXException("No image writer found for " + imageName);
      }
      bean.put("scaledImage",   BLOBHelper.getRTXBLOBData(
          getManager().getBLOBService().getRelativePath(scaledImageFile),
          getManager()));
      bean.setResultCode("success");
    } catch (Exception e) {
      logError("Error in executing the scale image unit service", e);
      bean.setResultCode("error");
      return bean;
    } finally {
      IOUtils.closeQuietly(out);
    }
    return bean;
  }

  /**
   * Reads the image of the given blob data, falling back to the JPEG codec
   * when ImageIO rejects the image.
   * 
   * @param blobData The original image blob data.
   * @return the Image.
   * @throws Exception
   */
  
  private BufferedImage getBufferedImage(RTXBLOBData blobData) throws Exception{
    InputStream input = null;
    BufferedImage buffImage = null;
    try {
      input = blobData.openFileInputStream();
      buffImage = ImageIO.read(input);
    } catch (IllegalArgumentException e) {
      IOUtils.closeQuietly(input);
      input = blobData.openFileInputStream();
      Class jpegCodecClass = Class.forName("com.sun.image.codec.jpeg.JPEGCodec");
      Method createJPEGDecoderMethod = jpegCodecClass.getMethod("createJPEGDecoder", InputStream.class);
      Object decoder = createJPEGDecoderMethod.invoke(null, input);
      Class jpegDecoderClass = Class.forName("com.sun.image.codec.jpeg.JPEGImageDecoder");
      Method decodeAsBufferedImageMethod = jpegDecoderClass.getMethod("decodeAsBufferedImage");
      buffImage = (BufferedImage) decodeAsBufferedImageMethod.invoke(decoder);
    } finally{
      IOUtils.closeQuietly(input);
    }
    return buffImage;
  }

  /**
   * Convenience method that returns a scaled instance of the provided
   * <code>BufferedImage</code>.
   * 
   * @param img the original image to be scaled
   * @param targetWidth the desired width of the scaled instance, in pixels
   * @param targetHeight the desired height of the scaled instance, in pixels
   * @param fit if <b>true</b> and both target width and height are specified,
   *          fit to maximum 'box', preserving aspect ratio
   * @return a scaled version of the original <code>BufferedImage</code>
   * @throws RTXException If both targetWidth and targetHeight are -1
   */

  private static BufferedImage getScaledInstance(BufferedImage img,
      int targetWidth, int targetHeight, boolean fit) throws RTXException {

    if(targetWidth == -1 && targetHeight == -1){
      throw new RTXException("At least width or height must be greater than zero");
    }
    
    int w = img.getWidth();
    int h = img.getHeight();
    double aspectRatio = ((double)w) / ((double)h);

    if (fit) {
      double widthRatio = targetWidth == -1 ?
  Double.MAX_VALUE : ((float) targetWidth / (float) w);
      double heightRatio = targetHeight == -1? 
  Double.MAX_VALUE :((float) targetHeight / (float) h);
      double scaleRatio = Math.min(widthRatio, heightRatio);

      if ((targetHeight ==  -1) && (targetWidth == -1))
        scaleRatio = 1.0;

      targetWidth = Math.max(1, (int) (w * scaleRatio));
      targetHeight = Math.max(1, (int) (h * scaleRatio));

    } else {
      if (targetWidth == -1 && targetHeight != -1) {
        targetWidth = Math.max(1, (int) (targetHeight * aspectRatio));
      } else {
        if (targetHeight ==  -1 && targetWidth != -1) {
          targetHeight = Math.max(1, (int) (targetWidth / aspectRatio));
        }
      }
    }

    int type = (img.getTransparency() == Transparency.OPAQUE) ? 
              BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
      
    if ((targetWidth > w) || (targetHeight > h)) {
      BufferedImage scaledImage = new BufferedImage(targetWidth, targetHeight,
          type);
      Graphics2D g2 = scaledImage.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g2.drawImage(img, 0, 0, targetWidth, targetHeight, null);
      g2.dispose();

      return scaledImage;

    }

    /* Downscale in steps, halving the size each time until the target is reached. */
    BufferedImage scaledImage = img;
    do {
      if (w > targetWidth) {
        w /= 2;
        if (w < targetWidth) {
          w = targetWidth;
        }
      }

      if (h > targetHeight) {
        h /= 2;
        if (h < targetHeight) {
          h = targetHeight;
        }
      }

      BufferedImage tmp = new BufferedImage(w, h, type);
      
      Graphics2D g2 = tmp.createGraphics();
      g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g2.drawImage(scaledImage, 0, 0, w, h, null);
      g2.dispose();


      scaledImage = tmp;
    } while (w != targetWidth || h != targetHeight);

    return scaledImage;
  }
}
