package zenratro;

import SelraNia.SelraNia_2;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWException;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import ij.ImagePlus;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.apache.hadoop.io.BytesWritable;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * Static transforms chosen by name through reflection. All share one parameter list, may move
 * coordinates in place, and return the stack as an ImagePlus.
 */
public class RtTransform {
	
	private static final Logger logger = LogManager.getLogger(RtTransform.class);
	
	/**
	 * The constant names are the upper-case forms of the method names; the mapper accepts only
	 * types listed here.
	 */
	public enum transformationType {
		TRANSLATION,
		AFFINE,
		ROTATION,
		RIGID,
		IDENTITY
	};
	
	
	/**
	 * Ignores T, leaving the coordinates and pixels unchanged.
	 */
	public static ImagePlus identity(BytesWritable stack, int stackId, double[] coordinates, double[][] T, short emptyVoxelValue) throws MWException
	{
		logger.info("RUNNING IDENTITY");
		try {
    		return ZenratroHelper.BytesToImage(stack.copyBytes()); // copyBytes returns as array of size current array size.
    	} catch (IOException e) {
    		throw new MWException("Cannot create ImagePlus from given BytesWritable: " + e);
    	}
	}		
			
	
	public static ImagePlus translation(BytesWritable stack, int stackId, double[] coordinates, double[][] T, short emptyVoxelValue) throws MWException
	{
		logger.info("RUNNING TRANSLATION");
		// Math.round rounds halves up, so 3.6 shifts by 4 and -2.5 shifts by -2. Only the position
		// moves; the pixels stay as they are.
		for (int i=0; i<coordinates.length; i++) {
			int shift = (int) Math.round(T[stackId][i]);
			coordinates[i] += shift;
		}
    	
    	try {
    		return ZenratroHelper.BytesToImage(stack.copyBytes());
    	} catch (IOException e) {
    		throw new MWException("Cannot create ImagePlus from given BytesWritable: " + e);
    	}		
	}
		
	
	public static ImagePlus affine(BytesWritable stack, int stackId, double[] coordinates, double[][] T, short emptyVoxelValue) throws MWException
	{
		logger.info("RUNNING AFFINE");
		return linearTransform(stack, stackId, coordinates, T, emptyVoxelValue);
	}		
			
	
	public static ImagePlus rotation(BytesWritable stack, int stackId, double[] coordinates, double[][] T, short emptyVoxelValue) throws MWException
	{
		logger.info("RUNNING ROTATION");
		return linearTransform(stack, stackId, coordinates, T, emptyVoxelValue);
	}		
			
	
	public static ImagePlus rigid(BytesWritable stack, int stackId, double[] coordinates, double[][] T, short emptyVoxelValue) throws MWException
	{
		logger.info("RUNNING RIGID");
		System.out.println("running rigid");
		return linearTransform(stack, stackId, coordinates, T, emptyVoxelValue);
	}		
			

	private static ImagePlus linearTransform(BytesWritable stack, int stackId, double[] coordinates, double[][] T, short emptyVoxelValue) throws MWException 
	{
		System.out.println("inside the linear transform method");
		// The row needs at least 12 fields: 0-2 are the translation, and 3-11 are the 3x3 matrix
		// in row order.
		double[] row = T[stackId];
		
		// Ordered Y, X, Z to match the swapped position below.
		double[][] translationValues = {{ row[1] }, { row[0] }, { row[2] }};

		double[][] affineValues = new double[3][3];
		affineValues[0] = Arrays.copyOfRange(row, 3, 6);
		affineValues[1] = Arrays.copyOfRange(row, 6, 9);
		affineValues[2] = Arrays.copyOfRange(row, 9, 12);

		
		/*
		swap the rows and columns of L as the matrix will be used for computation in matlab after converting to a MWNumeric Array.
		In matlab we use column-major format. Thus Matlab expects the 2 dimensional arrays to be of the size numRows x numColumns. 
		So when i convert the input matrix (of size numColumns x numRows) to an MWNumericArray, internally, the array is stored in a column major format and after giving the array to matlab,
		the array will be read in row major format. Thus in order to return the matrix to the task in the original orientation, we swap the rows and columns of L.
		*/
		swapRowsAndColumnsOfL(affineValues);

		
		// Cloned so the swap leaves the caller's array alone; that array is updated only from the
		// transform's result.
		double[][] positions = { coordinates.clone() };
		swapXY(positions);
		
		MWNumericArray pixels =  null;
		try {
			pixels = getImagePixels(stack); 
		} catch (Exception e) {
			throw new MWException("Error converting BytesWritable to MWNumericArray: " + e);
		}

		MWNumericArray stackPosition = matrixToMWNumericArray(positions);
		MWNumericArray b = matrixToMWNumericArray(translationValues);
		MWNumericArray L = matrixToMWNumericArray(affineValues);

		SelraNia_2 linearTransform = new SelraNia_2();
		Object[] results;
		try { 
			// Asks for two outputs: the transformed pixels and the new position.
			results = linearTransform.Perform_Linear_Transform(2, pixels, stackPosition, L, b);
		} catch (Exception e) {
			throw new MWException("Cannot perform linear transform: " + e);
		}
		
		MWNumericArray transformedPixels = (MWNumericArray) results[0];
		MWNumericArray transformedMWPositions = (MWNumericArray) results[1];
		
		double[] newCoords = transformedMWPositions.getDoubleData();
		// Swaps X and Y back from the order used for the call.
		coordinates[0] = newCoords[1];
		coordinates[1] = newCoords[0];
		coordinates[2] = newCoords[2];

		
		short[][][] pixelValues = (short[][][]) transformedPixels.toArray();
		ImagePlus transformedImage = null;
		try {
			transformedImage = ZenratroHelper.createTile(pixelValues, emptyVoxelValue);
		} catch (Exception e) {
			throw new MWException("Cannot create Tile: " + e);
		} 
		return transformedImage;
	}		
				
	
	private static MWNumericArray getImagePixels(BytesWritable imageByte) throws IOException {
		ImageInputStream is = ImageIO.createImageInputStream(new ByteArrayInputStream(imageByte.copyBytes()));
		Iterator<ImageReader> iterator = ImageIO.getImageReaders(is);
		// next throws NoSuchElementException when no reader accepts the bytes.
		ImageReader iteratorReader = iterator.next();
		iteratorReader.setInput(is);
		MWNumericArray mwPixels = getPixels(iteratorReader);
		iteratorReader.dispose();
		is.close();
		return mwPixels; 
	}
	
	
	public static MWNumericArray getPixels(ImageReader iteratorReader) throws IOException {
		// Pages must be 16-bit unsigned rasters, or the DataBufferUShort cast fails. All pages are
		// assumed to share the last page's size, and they are stored one after another in a single
		// array.
		int pageNum = iteratorReader.getNumImages(true);
		int xDim = 0;
		int yDim = 0;
		int zDim = pageNum;
		BufferedImage bufImg = null;
			
		// The inner arrays start with length zero and are replaced page by page.
		short[][] pixelsMultiLayer = new short[zDim][xDim*yDim];
		for(int page = 0; page < pageNum ; page++)
		{
			bufImg = iteratorReader.read(page);
			xDim = bufImg.getWidth();
			yDim = bufImg.getHeight();
			pixelsMultiLayer[page] = ((DataBufferUShort)bufImg.getRaster().getDataBuffer()).getData();
		}
		short[] pixels = new short[xDim*yDim*zDim];
		for (int page=0; page<pageNum; page++){
			for (int coord=0; coord<xDim*yDim; coord++){
				pixels[page*xDim*yDim+coord] = pixelsMultiLayer[page][coord];							
			}
		}		
		return MWNumericArray.newInstance(new int[]{xDim, yDim, zDim}, pixels, MWClassID.UINT16);
	}
	
	// The MWNumericArray stores the matrix in column major format hence matrix of size m x n is stored as an array of size m*n of type MWNumericArray 
	// Column major format means matrices are stored as columns of element first followed by the next column and so on
	public static MWNumericArray matrixToMWNumericArray(double [][] matrix)
	{
		// Example: [[1,2],[3,4]] becomes {1,3,2,4}.
		double []result = new double[matrix.length*matrix[0].length];
		
		for(int i =0; i< matrix[0].length; i++) // column of matrix
		{				
			for(int j =0; j< matrix.length; j++) // row of matrix
			{				
				result[(i*matrix.length)+j] = matrix[j][i];							
			}					
		}
		return MWNumericArray.newInstance(new int[]{matrix.length, matrix[0].length}, result, MWClassID.DOUBLE);
	}
	
	
	// swap X and Y coordinate
	public static void swapXY(double[][] array) {
		for(int i = 0; i < array.length; i++) {
			double temp = array[i][0];
			array[i][0] = array[i][1];
			array[i][1] = temp;
		}
	}
	
	// swap the first two rows and the first two columns
	private static void swapRowsAndColumnsOfL(double[][] array) {
		// Example: rows a, b, c become b, a, c, and then columns 0 and 1 are exchanged within each
		// row.
		double[] firstRow = array[0];
		double[] secondRow = array[1];
		array[0] = secondRow;
		array[1] = firstRow;
		for(int i =0; i< array.length; i++) {
			double temp = array[i][0];
			array[i][0] = array[i][1];
			array[i][1] = temp;
		}
	}

}
