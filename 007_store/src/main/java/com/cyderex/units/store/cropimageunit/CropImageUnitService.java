/*
 * Crops and rescales an image, either as a form unit (content mode) or as an operation. In content
 * mode, doContent puts a preload image into the page form bean, along with a preview size, an
 * aspect ratio and a centred default selection, under "<id>" + suffix properties. populateFields
 * copies those properties back from the request. getFieldValue then reads them and calls
 * cropImage, which maps preview coordinates onto the real image, cuts and scales it, and writes a
 * new file into the upload directory's "virtual" folder. In operation mode, doOperation reads
 * coordinates from "<id>.x"-style context entries and calls the same cropImage.
 */
package com.cyderex.units.store.cropimageunit;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXCachedContentUnitService;
import com.cyderex.rtx.RTXConstants;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXFormBean;
import com.cyderex.rtx.RTXFormUnitField;
import com.cyderex.rtx.RTXFormUnitService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXOperationUnitService;
import com.cyderex.rtx.beans.ExtendedOperationUnitBean;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.AbstractService;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.DescriptorHelper;
import com.cyderex.rtx.validation.ValidationSupport;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.upload.FormFile;
import org.dom4j.Element;

public class CropImageUnitService extends AbstractService implements RTXCachedContentUnitService, RTXOperationUnitService, RTXFormUnitService {

	/**
	 * createUnitBean only does work for these two values of the "Mode" descriptor; any other value
	 * yields an empty bean.
	 */
	private static final String MODE_CONTENT = "content";
	private static final String MODE_OPERATION = "operation";
	private static final String OUTPUT_CROPPED_IMAGE = "croppedImage";
	private static final String OUTPUT_SELECTED_IMAGE = "selectedImage";
	private static final String IMG_SUFFIX = "Image";
	private static final String PRELOAD_SUFFIX = "Preload";
	/**
	 * Holds the selection as "x1,y1,x2,y2" in preview pixels; doContent builds it and
	 * getFieldValue parses it.
	 */
	private static final String AREA_SUFFIX = "_area";
	/**
	 * Hold the preview width and height, which cropImage divides the real image size by to map the
	 * selection back onto the full image.
	 */
	private static final String SW_SUFFIX = "_sw";
	private static final String SH_SUFFIX = "_sh";
	private static final String TW_SUFFIX = "_tw";
	private static final String TH_SUFFIX = "_th";
	private static final String ASPECT_RATIO_SUFFIX = "_ar";

	private final String mode;
	private final String defaultFormat;
    /**
     * Bounds for the preview in doContent, or -1 when unset; the preview is only rescaled when
     * both are positive.
     */
    private final int sourceMaxWidth;
    private final int sourceMaxHeight;
	/**
	 * Default output size when no "_tw"/"_th" property or ".tw"/".th" entry is given; doContent
	 * also takes its aspect ratio from these.
	 */
	private final int targetWidth;
	private final int targetHeight;
	private final String defaultImage;
	private final ValidationSupport validationSupport;
	private final ImageField imageField;
	
	public CropImageUnitService(
			String id,
			RTXManager mgr,
			Element descr) throws RTXException {
		super(id, mgr, descr);

		// load mode and default format
		this.mode = DescriptorHelper.getChildValue(descr, "Mode", true, this);
		this.defaultFormat = DescriptorHelper.getChildValue(descr, "Format", false, this);
		
		// load max source size
        Element sourceSize = DescriptorHelper.getChild(descr, "SourceSize", true, this);
        // NumberUtils.toInt returns the fallback for null or non-numeric text, so -1 stands for an
        // attribute that is absent or unreadable.
        this.sourceMaxWidth = NumberUtils.toInt(sourceSize.attributeValue("width"), -1);
        this.sourceMaxHeight = NumberUtils.toInt(sourceSize.attributeValue("height"), -1);
        
		// load resize parameters
		Element targetSize = DescriptorHelper.getChild(descr, "TargetSize", true, this);
		this.targetWidth = NumberUtils.toInt(targetSize.attributeValue("width"), -1);
		this.targetHeight = NumberUtils.toInt(targetSize.attributeValue("height"), -1);

		// load default image url
		this.defaultImage = DescriptorHelper.getChildValue(descr, "DefaultImage", false, this);
		
		// input to set the image for processing
		this.imageField = new ImageField(id + IMG_SUFFIX, this);
		
		this.validationSupport = new ValidationSupport(this);
	}

	/**
	 * This unit computes no parameters; every name gives null.
	 */
	public Object computeParameterValue(String outputParamName, Map pageContext, Map sessionContext) throws RTXException {
		return null;
	}

	public Object execute(Map localContext, Map sessionContext) throws RTXException {
		return getUnitBean(localContext, sessionContext);
	}

	/**
	 * The bean is cached in localContext under "_" + id so that repeated calls in one request
	 * reuse it. A new bean is built when nothing is cached, when an operation is running, or when
	 * the cached bean has no "<id>Preload" value. Because content mode caches null, every content
	 * call rebuilds.
	 */
	protected Object getUnitBean(Map localContext, Map sessionContext) throws RTXException {
		// check if the service has already been executed
		Object unitBean = localContext.get(new StringBuilder()
								.append('_')
								.append(this.getId())
								.toString());
		if (unitBean == null ||
			Boolean.TRUE.equals(localContext.get("com.cyderex.rtx.IN_OPERATION"))) {
				unitBean = createUnitBean(localContext, sessionContext);
		} else {
			// recreate the bean when no image has been preloaded yet
			Object preloadImage = BeanHelper.getBeanProperty(unitBean, this.getId() + PRELOAD_SUFFIX, this);
			if (preloadImage == null) {
				unitBean = createUnitBean(localContext, sessionContext);
			}
		}
		localContext.put(
				new StringBuilder()
						.append('_')
						.append(this.getId())
						.toString(),
				unitBean);
		return unitBean;
	}
	/**
	 * In operation mode, failures are logged and turned into a failed bean, so the caller still
	 * gets a result code. In content mode, they are logged and rethrown wrapped in RTXException.
	 */
	public Object createUnitBean(Map localContext, Map sessionContext) throws RTXException {
		ExtendedOperationUnitBean bean = new ExtendedOperationUnitBean();
		try {
			if (MODE_OPERATION.equals(this.mode)) {
				doOperation(localContext, sessionContext, bean);
				bean.setResultCode("success");
			} else if (MODE_CONTENT.equals(this.mode)) {
				doContent(localContext, sessionContext);					
				
				return null;
			}
		} catch (Exception e) {
			this.logError("Error in executing the service", e);
			if (MODE_OPERATION.equals(this.mode)) {
				return new ExtendedOperationUnitBean(false);
			} 
			throw new RTXException(e);
		}
		return bean;
	}
	private void doOperation(Map localContext, Map sessionContext, ExtendedOperationUnitBean bean) throws Exception {
		RTXBLOBData imageBlobData = BLOBHelper.getRTXBLOBData(localContext.get(this.getId() + ".image"), this.getManager());
		// With no image in the context the bean stays empty, yet createUnitBean still marks it
		// successful.
		if (imageBlobData == null) {
			return;
		}
		String imageName = StringUtils.defaultIfEmpty(BeanHelper.asString(localContext.get(this.getId() + ".name")), imageBlobData.getName());
		String format = StringUtils.defaultIfEmpty(BeanHelper.asString(localContext.get(this.getId() + ".format")), this.defaultFormat);
		if (!StringUtils.isBlank(format)) {
			// Replaces the extension with the requested format. For example, "photo.png" with
			// format "JPG" becomes "photo.jpg"; a name without a dot keeps its whole text, so
			// "photo" becomes "photo.jpg".
			imageName = StringUtils.substringBeforeLast(imageName, ".") + "." + format.toLowerCase();
		}
		// read the coordinates of the area to be cropped
		int x = NumberUtils.toInt(BeanHelper.asString(localContext.get(this.getId() + ".x")), 0);
		int y = NumberUtils.toInt(BeanHelper.asString(localContext.get(this.getId() + ".y")), 0);
		// A missing size defaults to Integer.MAX_VALUE so the selection runs to the image edge,
		// where cropImage clamps it.
		int w = NumberUtils.toInt(BeanHelper.asString(localContext.get(this.getId() + ".w")), Integer.MAX_VALUE);
		int h = NumberUtils.toInt(BeanHelper.asString(localContext.get(this.getId() + ".h")), Integer.MAX_VALUE);
		// get also the target size if provided
		int tw = NumberUtils.toInt(BeanHelper.asString(localContext.get(this.getId() + ".tw")), -1);
		int th = NumberUtils.toInt(BeanHelper.asString(localContext.get(this.getId() + ".th")), -1);
		// crop the image
		RTXBLOBData croppedImage = cropImage(imageBlobData, imageName, x, y, (int) Math.min((long) x + w, Integer.MAX_VALUE), (int) Math.min((long) y + h, Integer.MAX_VALUE), -1, -1, tw, th, localContext);
		
		// The crop call above sums x + w and y + h as long and caps them at Integer.MAX_VALUE, so
		// the default width cannot overflow. Preview sizes are passed as -1, so operation
		// coordinates are read as full-image pixels.
		bean.put(OUTPUT_CROPPED_IMAGE, croppedImage);
		bean.setResultCode("success");
	}	
	private void doContent(Map pageContext, Map sessionContext) throws Exception {
		// Nothing is recomputed while the page context is being restored.
		if (Boolean.TRUE.equals(pageContext.get("com.cyderex.rtx.RESTORE_CONTEXT"))) {
			return;
		}
		Object formBean = pageContext.get("com.cyderex.rtx.PAGE_FORM_BEAN");
		
		String preloadParam = this.getId() + PRELOAD_SUFFIX;
		
		// A preload URL in the page context takes precedence over the configured DefaultImage.
		String imageUrl = StringUtils.defaultIfEmpty(BeanHelper.asString(pageContext.get(preloadParam)), this.defaultImage);
		
		// read the expected output target size if provided
		float tw = NumberUtils.toFloat(BeanHelper.asString(pageContext.get(this.getId() + ".tw")), this.targetWidth);
		// The ratio derived from these sizes feeds both the "_ar" property and the default
		// selection below; for example, 400 by 200 gives 2.0.
		float th = NumberUtils.toFloat(BeanHelper.asString(pageContext.get(this.getId() + ".th")), this.targetHeight);
		// compute the aspect ratio
		float ratio = tw / th;
		
		// set the aspect ratio for the javascript code
		BeanHelper.setBeanProperty(formBean, this.getId() + ASPECT_RATIO_SUFFIX, Float.toString(ratio), this);
		
		// If the preload parameter is not marked for refresh, or carries the ignore value, the
		// image already in the form bean is kept and only re-resolved into BLOB data; preview size
		// and selection stay as they were.
		if (!this.parameterRefreshRequired(preloadParam, pageContext) || isRedirectValue(imageUrl)) {
			RTXBLOBData preloadBlobData = BLOBHelper.getRTXBLOBData(BeanHelper.getBeanProperty(formBean, preloadParam, this), this.getManager());
			
			BeanHelper.setBeanProperty(formBean, preloadParam, preloadBlobData, this);
			
		} else if (!StringUtils.isBlank(imageUrl)) { // preload an image
			// A non-blank URL that needs refreshing loads a new image, clears the old selection
			// and computes fresh preview values.
			RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(imageUrl, this.getManager());

			// reset the chosen area
			BeanHelper.setBeanProperty(formBean, this.getId() + AREA_SUFFIX, null, this);
			
			// save the BLOBData in the form bean
			BeanHelper.setBeanProperty(formBean, preloadParam, blobData, this);
			
			// Preview bounds come from ".sw"/".sh" in the page context, or else from the
			// SourceSize descriptor.
			int dw = NumberUtils.toInt(BeanHelper.asString(pageContext.get(this.getId() + ".sw")), this.sourceMaxWidth);
			int dh = NumberUtils.toInt(BeanHelper.asString(pageContext.get(this.getId() + ".sh")), this.sourceMaxHeight);
			
			BufferedImage buffImage = getBufferedImage(blobData);
			
			if (buffImage != null) {
				int imgWidth = buffImage.getWidth();
				int imgHeight = buffImage.getHeight();

				// if requested resize the source, just for the cropping operation
				if (dw > 0 && dh > 0) {
					// Taking the smaller factor keeps the whole image within bounds, and it also
					// enlarges small images. For example, 2000 by 1000 into 800 by 600 gives
					// min(0.4, 0.6) = 0.4, so the preview is 800 by 400. The compound assignments
					// below truncate the products to int.
					double scale = Math.min((double)dw/(double)imgWidth, (double)dh/(double)imgHeight);

					imgWidth *= scale;
					imgHeight *= scale;
				}
				
				// cropImage later divides the real image size by these stored preview sizes.
				BeanHelper.setBeanProperty(formBean, this.getId() + SW_SUFFIX, Integer.toString(imgWidth), this);
				BeanHelper.setBeanProperty(formBean, this.getId() + SH_SUFFIX, Integer.toString(imgHeight), this);
				//reset the selected area
				int x1 = imgWidth / 4; 
				int x2 = imgWidth - x1;
				
				// height of the initial selection: half the image width (narrowed to fit the image height), centered, at the target aspect ratio
				int h = (int) ((imgWidth / 2) / ratio);
				// With an 800 by 600 preview and ratio 2, h = 400 / 2 = 200, giving x 200..600 and
				// y 200..400. With ratio 0.5, h would be 800, so it is cut to 600 and the width
				// narrowed to 300, giving x 250..550 and y 0..600.
				if (h > imgHeight) {
					h = imgHeight;
					x1 = (imgWidth - (int) (h * ratio)) / 2;
					x2 = imgWidth - x1;
				}
				
				int y1 = (imgHeight - h) / 2;
				int y2 = imgHeight - y1;

				// init the selection area
				BeanHelper.setBeanProperty(formBean, this.getId() + AREA_SUFFIX, new StringBuilder()
					.append(x1).append(",")
					.append(y1).append(",")
					.append(x2).append(",")
					.append(y2)
					.toString(), this);					
			}
			
		} else { // reset the preloaded image
			// reset the BLOBData
			BeanHelper.setBeanProperty(formBean, preloadParam, null, this);
			// reset width & height 
			BeanHelper.setBeanProperty(formBean, this.getId() + SW_SUFFIX, null, this);
			BeanHelper.setBeanProperty(formBean, this.getId() + SH_SUFFIX, null, this);
		}
	}
	/**
	 * Selection corners may arrive in either order, and any negative coordinate gives null. When
	 * positive, sw and sh are the preview size the coordinates refer to. The result is BLOB data
	 * for the newly written file.
	 */
	private RTXBLOBData cropImage(RTXBLOBData imageBlobData, String imageName, int x1, int y1, int x2, int y2, int sw, int sh, int tw, int th, Map context) throws RTXException {
		if(x1 < 0 || y1 <0 || x2<0 || y2<0) {
			return null;
		}
		// Swapping the values lets a selection be drawn from either corner.
		if(x2 < x1) {
			int temp = x1;
			x1 = x2;
			x2 = temp;
		}
		if(y2 < y1) {
			int temp = y1;
			y1 = y2;
			y2 = temp;
		}
		try {
			BufferedImage img = getBufferedImage(imageBlobData);
	
			if(img == null)
				return null;

			// if actual width of image rendered on interface provided
			if (sw > 0) {
				// compute the horizontal ratio to scale the selection area
				float wRatio = (float) img.getWidth() / sw;
				// For example, a 2000-pixel-wide image shown 800 wide gives a ratio of 2.5, so
				// preview x 200 becomes 500.
				x1 = (int) (x1 * wRatio);
				x2 = (int) (x2 * wRatio);
			}
			// if actual height of image rendered on interface provided
			if (sh > 0) {
				// compute the vertical ratio to scale the selection area
				float hRatio = (float) img.getHeight() / sh;
				y1 = (int) (y1 * hRatio);
				y2 = (int) (y2 * hRatio);
			}

			// BLOBHelper creates the output file from imageName in the upload directory's
			// "virtual" folder, and it is registered in the context before any pixels are written.
			File croppedImageFile = BLOBHelper.createVersionedFile(new File(this.getManager().getUploadDirectory() + "/" + "virtual"), imageName);

			BLOBHelper.registerVirtualFile(context, croppedImageFile);
			OutputStream out = null;
			try {
				out = new FileOutputStream(croppedImageFile);
				// The extension of imageName, already set to the chosen format, picks the ImageIO
				// writer below.
				String extension = StringUtils.substringAfterLast(imageName, ".");
				
				int imageWidth = img.getWidth();
				int imageHeight = img.getHeight();
				// no selection area means to work with the whole image
				if (x1 != x2 || y1 != y2) {
					// we need the image area selected to be inside the image
					x1 = Math.min(x1, imageWidth);
					y1 = Math.min(y1, imageHeight);
					x2 = Math.min(x2, imageWidth);
					y2 = Math.min(y2, imageHeight);
					
					// After clamping, a selection lying wholly past an edge has zero width or
					// height and gives null; the finally block still closes the stream. The
					// default 0,0,MAX_VALUE,MAX_VALUE selection clamps to the full image.
					if (x1 == x2 || y1 == y2) {
						return null;
					}
					img = img.getSubimage(x1, y1, x2 - x1, y2 - y1);
				}
				
				// The crop's own aspect ratio fills in a missing target side, floored at 1. For
				// example, a 400 by 200 crop with tw 300 gets th 150.
				float aspectRatio = (float) img.getWidth() / img.getHeight();
				
				if (tw > 0 && th <= 0) {
					th = Math.max(1, (int) (tw / aspectRatio));
				} else if (th > 0 && tw <= 0) {
					tw = Math.max(1, (int) (th * aspectRatio));
				}
				// scale the image
				if (tw > 0 && th > 0) {
					// When both target sides are given they are used as is, so the output may not
					// keep the crop's aspect ratio.
					img = scale(tw, th, img);
				}
				// JPEG has no alpha: paint non-opaque pixels white
				if("JPG".equalsIgnoreCase(extension) || "JPEG".equalsIgnoreCase(extension)) {
					// TYPE_INT_RGB has no alpha channel, so partly transparent pixels are replaced
					// outright by white rather than blended with it.
					BufferedImage jpgImage = new BufferedImage(img.getWidth(), img.getHeight(),
							BufferedImage.TYPE_INT_RGB);
					for (int x = 0; x < img.getWidth(); x++) {
						for (int y = 0; y < img.getHeight(); y++) {
							int rgb = img.getRGB(x, y);
							int alpha = (rgb >> 24) & 0xff;
							if (alpha != 0xff) {
								jpgImage.setRGB(x, y, 0xffffffff);
							} else {
								jpgImage.setRGB(x, y, rgb);
							}
						}
					}
					// set the "safe" image
					img = jpgImage;
				}
				// ImageIO.write returns false when it has no writer for the extension, and that
				// case is raised as an error.
				if (!ImageIO.write(img, extension, out)) {
					throw new RTXException("No image writer found for " + imageName);
				}
			} finally {
				IOUtils.closeQuietly(out);
			}

			// The caller gets BLOB data resolved from the file's path relative to the BLOB
			// service.
			return BLOBHelper.getRTXBLOBData(this.getManager().getBLOBService().getRelativePath(croppedImageFile), this.getManager());

		} catch(Exception e) {
			// Every failure in this block, including the missing writer, is rethrown with the
			// image and its current coordinates.
			throw new RTXException("An error occurs cropping the image '"+imageBlobData+"' [("+x1+","+y1+")("+x2+","+y2+")]", e);
		}
	}
	/**
	 * Enlarging in either direction is done in one bicubic draw straight to the target size.
	 * Otherwise each oversized side is halved per pass, clamped at the target, until both sides
	 * match. For example, 1000 by 800 to 300 by 200 goes through 500 by 400 and then 300 by 200.
	 * An image already at the target still gets one pass, and alpha is kept unless the source is
	 * opaque.
	 */
	private BufferedImage scale(int targetWidth, int targetHeight, BufferedImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		int imageType = img.getTransparency() == Transparency.OPAQUE ?
				BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB;
		if (targetWidth > w || targetHeight > h) {
			BufferedImage scaledImage = new BufferedImage(targetWidth, targetHeight, imageType);
			Graphics2D g2 = scaledImage.createGraphics();
	        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
	        g2.drawImage(img, 0, 0, targetWidth, targetHeight, null);
	        g2.dispose();
	        return scaledImage;
		} else {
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
				BufferedImage tmp = new BufferedImage(w, h, imageType);
				Graphics2D g2 = tmp.createGraphics();
		        g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
		        g2.drawImage(scaledImage, 0, 0, w, h, null);
		        g2.dispose();
		        scaledImage = tmp;
			} while (w != targetWidth || h != targetHeight);
			return scaledImage;
		}
	}

	/**
	 * Returns null when no stream is returned or ImageIO has no reader for the data. An
	 * IllegalArgumentException from the first read triggers a second try on a fresh stream with
	 * the com.sun JPEG decoder. That decoder is looked up by name, so it is needed only on this
	 * path, and a missing class surfaces as an exception. The finally block closes whichever
	 * stream is open.
	 */
	private BufferedImage getBufferedImage(RTXBLOBData blobData) throws Exception {
		InputStream input = null;
		BufferedImage buffImage = null;
		try {
			input = blobData.openFileInputStream();

			if (input != null)
				buffImage = ImageIO.read(input);

		} catch (IllegalArgumentException e) {

			// fall back to the legacy Sun JPEG codec
			IOUtils.closeQuietly(input);
			input = blobData.openFileInputStream();

			if (input != null) {
				Class jpegCodecClass = Class.forName("com.sun.image.codec.jpeg.JPEGCodec");
				Method createJPEGDecoderMethod = jpegCodecClass.getMethod("createJPEGDecoder",
						new Class[] { InputStream.class });
				// Create decoder
				Object decoder = createJPEGDecoderMethod.invoke(null, new Object[] { input });

				Class jpegDecoderClass = Class.forName("com.sun.image.codec.jpeg.JPEGImageDecoder");
				Method decodeAsBufferedImageMethod = jpegDecoderClass.getMethod("decodeAsBufferedImage", null);

				// Read image
				buffImage = (BufferedImage) decodeAsBufferedImageMethod.invoke(decoder, null);
			}
			return buffImage;
		} finally {
			IOUtils.closeQuietly(input);
		}
		return buffImage;
	}

	// UTILS
	public static boolean isRedirectValue(Object value) {
		// Null and arrays with more than one element are never treated as the ignore value.
		// Anything else is compared with RTXConstants.IGNORE_PARAM_VALUE through
		// BeanHelper.asString.
		if (value != null && (!value.getClass().isArray() || Array.getLength(value) <= 1)) {
			return RTXConstants.IGNORE_PARAM_VALUE.equals(BeanHelper.asString(value));
		}
		return false;
	}

	/**
	 * Only the presence of "<id>.refresh-form-all" counts, not its value; otherwise the name must
	 * be in the set stored under "<id>.refresh-form".
	 */
	public boolean parameterRefreshRequired(String paramName, Map pageContext) {
		// Check if form must be refreshed: result of a previous operation
		if (pageContext.containsKey(this.getId() + ".refresh-form-all")) {
			return true;
		}
		Set renewedInputs =
			(Set) pageContext.get(this.getId() + ".refresh-form");
		if ((renewedInputs != null)
			&& (renewedInputs.contains(paramName))) { 
				return true;
		}
		return false;
	}

	// IMPLEMENT RTXFormUnitService
	public Object getFieldValue(RTXFormBean formBean, String fieldName) throws RTXException {
		// The raw upload under "<id>Image" is wrapped only when its size is positive, with the
		// field path "<page>.<id>Image".
		if (OUTPUT_SELECTED_IMAGE.equals(fieldName)) {
			Object value = BeanHelper.getBeanProperty(formBean, this.getId() + IMG_SUFFIX, this);
			FormFile formFile = (FormFile)value;
			if (formFile != null && formFile.getFileSize() > 0) {
				String fieldPath = BeanHelper.asString(formBean.getFormContext().get("com.cyderex.rtx.PAGE")) + "." + this.getId() + IMG_SUFFIX;
				return new SelectedImageBLOBData(formFile.getFileName(), formFile, formFile.getFileSize(), fieldPath, this.getManager());
			}
			return null;
		}
		// Every other field name needs a preload image; without one the result is null, even for
		// plain bean properties.
		Object preload = BeanHelper.getBeanProperty(formBean, this.getId() + PRELOAD_SUFFIX, this);
		RTXBLOBData imageBlobData = BLOBHelper.getRTXBLOBData(preload, this.getManager());
		if (imageBlobData == null) {
			return null;
		}
		String imageName = imageBlobData.getName();
		// Here only the configured Format renames the file; a per-request format applies in
		// operation mode alone.
		if (!StringUtils.isBlank(this.defaultFormat)) {
			imageName = StringUtils.substringBeforeLast(imageName, ".") + "." + this.defaultFormat.toLowerCase();
		}
		
		if (OUTPUT_CROPPED_IMAGE.equals(fieldName)) {
			// read the coordinates of the area to crop
			String[] area = StringUtils.split(BeanHelper.asString(BeanHelper.getBeanProperty(formBean, this.getId() + AREA_SUFFIX, this)), ",");
			// A missing or short area string becomes four nulls, which default to
			// 0,0,MAX_VALUE,MAX_VALUE and so crop the whole image.
			if (area == null || area.length < 4) {
				area = new String[4];
			}
			
			int x1 = NumberUtils.toInt(area[0], 0);
			int y1 = NumberUtils.toInt(area[1], 0);
			int x2 = NumberUtils.toInt(area[2], Integer.MAX_VALUE);
			int y2 = NumberUtils.toInt(area[3], Integer.MAX_VALUE);
			// actual width of preview image
			int sw = NumberUtils.toInt(BeanHelper.asString(BeanHelper.getBeanProperty(formBean, this.getId() + SW_SUFFIX, this)), -1);
			int sh = NumberUtils.toInt(BeanHelper.asString(BeanHelper.getBeanProperty(formBean, this.getId() + SH_SUFFIX, this)), -1);
			
			// get also the target size if provided
			int tw = NumberUtils.toInt(BeanHelper.asString(BeanHelper.getBeanProperty(formBean, this.getId() + TW_SUFFIX, this)), this.targetWidth);
			int th = NumberUtils.toInt(BeanHelper.asString(BeanHelper.getBeanProperty(formBean, this.getId() + TH_SUFFIX, this)), this.targetHeight);
			
			// crop the image
			return cropImage(imageBlobData, imageName, x1, y1, x2, y2, sw, sh, tw, th, formBean.getFormContext());
		}
		// default get the value from the page bean
		return BeanHelper.getBeanProperty(formBean, fieldName, this);
	}
	public void localizeFields(RTXFormBean formBean, Locale locale, Map pageContext) throws RTXException {
		// NOTHING TO DO
	}
	public void populateFields(RTXFormBean formBean, Map requestParameters, String linkId) throws RTXException {
		Object imageFile = BeanHelper.asObject(requestParameters.get(this.getId() + IMG_SUFFIX));
		// if we are not receiving an updated image file keep the old one
		if (!(imageFile instanceof FormFile) || ((FormFile)imageFile).getFileSize() <= 0) {
			imageFile = formBean.get(this.getId() + IMG_SUFFIX);
			requestParameters.put(this.getId() + IMG_SUFFIX, imageFile);
		}
		formBean.set(this.getId() + IMG_SUFFIX, imageFile);
		// The other client values are copied over unchanged, for getFieldValue and doContent to
		// read.
		formBean.set(this.getId() + PRELOAD_SUFFIX, BeanHelper.asObject(requestParameters.get(this.getId() + PRELOAD_SUFFIX)));
		formBean.set(this.getId() + AREA_SUFFIX, BeanHelper.asObject(requestParameters.get(this.getId() + AREA_SUFFIX)));
		formBean.set(this.getId() + SW_SUFFIX, BeanHelper.asObject(requestParameters.get(this.getId() + SW_SUFFIX)));
		formBean.set(this.getId() + SH_SUFFIX, BeanHelper.asObject(requestParameters.get(this.getId() + SH_SUFFIX)));
		formBean.set(this.getId() + ASPECT_RATIO_SUFFIX, BeanHelper.asObject(requestParameters.get(this.getId() + ASPECT_RATIO_SUFFIX)));
	}
	public ValidationSupport getValidationSupport() {
		return this.validationSupport;
	}
	/**
	 * A read-only list holding the single image field.
	 */
	public List getFields() {
		List fields = new ArrayList();
		fields.add(this.imageField);
		return Collections.unmodifiableList(fields);
	}
	/**
	 * Returns the image field for any id, including unknown ones.
	 */
	public RTXFormUnitField getFieldById(String fieldId) {
			return this.imageField;
	}
	public void dispose() {}
}
