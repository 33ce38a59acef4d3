/*
 * Helpers for re-tiling: they parse key:value parameter lines and stack-position CSV rows, find
 * the minimum corner of all positions with the first two columns swapped, and convert TIFF images
 * to and from byte arrays. Tiles are built in a short[x][y][z] buffer. initializeTile fills it
 * with -1, then merge max-combines each stack image into it at an offset. createTile last turns it
 * into an 8-bit ImageJ stack, where cells still -1 take the empty-voxel value.
 */
package zenratro;

import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileInfo;
import ij.io.Opener;
import ij.io.TiffDecoder;
import ij.io.TiffEncoder;
import ij.process.ByteProcessor;
import ij.process.ImageProcessor;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ZenratroHelper {
	
	/**
	 * Each line splits on ':' into key and value; a repeated key overwrites the earlier value, and
	 * text after a second ':' is dropped.
	 */
	protected static void getParameters(BufferedReader reader, Map<String, String> parameters) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			String[] row = line.split(":");
			parameters.put(row[0], row[1]);
		}
	}
	
	/**
	 * read stackPosition csv file and record result in 2 dimensional array
	 */
	public static double[][] readStackPositions(BufferedReader reader, int[] minULC) throws IOException {
		List<int[]> matrix = new ArrayList<int[]>();
        String line;
        while((line = reader.readLine()) != null) {
        	// Blank lines give zero columns and are skipped below, so trailing empty lines add no
        	// rows.
        	String[] columns = line.isBlank() ? new String[0] : line.split(",");
        	int[] row = new int[columns.length];
        	for (int i = 0; i < columns.length; i++) {
        		row[i] = Integer.valueOf(columns[i]);
        	}
        	if (row.length != 0) {
        		matrix.add(row);
        	}
        }
        if (matrix.size() == 0) {
        	return new double[0][0];
        }
        // Column count comes from the first row.
        double[][] result = new double[matrix.size()][matrix.get(0).length];
        for (int i = 0; i < result.length; i++) {
        	for (int j = 0; j < result[0].length; j++) {
        		// minULC must arrive pre-filled, for example with Integer.MAX_VALUE, since only
        		// minimums are taken; rows 10,20,5 and 4,30,7 give 4,20,5 here and 20,4,5 after
        		// the swap below.
        		minULC[j] = Math.min(minULC[j], matrix.get(i)[j]);
        	}
        	// x <-> y
        	result[i][0] = matrix.get(i)[1];
        	result[i][1] = matrix.get(i)[0];
        	result[i][2] = matrix.get(i)[2];
        }
        // x <-> y
        int tmp = minULC[0];
        minULC[0] = minULC[1];
        minULC[1]= tmp;
        return result;
	}
	
    /**
     * Scans every line and returns the per-axis minimum with the first two columns swapped,
     * matching readStackPositions; with no row of three or more columns, each entry stays
     * Integer.MAX_VALUE.
     */
    public static int[] getOrigin(BufferedReader reader) throws IOException {
    	String line;
    	int[] minULC = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
    	while((line = reader.readLine()) != null) {
	        String[] columns = line.split(",");
	        if (columns.length >= ConstantsHelper.DIMENSIONS) {
	        	// x <-> y
	        	minULC[1] = Math.min(minULC[1], Integer.parseInt(columns[0]));
	        	minULC[0] = Math.min(minULC[0], Integer.parseInt(columns[1]));
	        	minULC[2] = Math.min(minULC[2], Integer.parseInt(columns[2]));
	        }
    	}
    	return minULC;
    }
    
    /**
     * Moves the origin back by one tile, with the tile sizes paired to the swapped axes; origin
     * {20,4,5} and tile {8,6,2} give {14,-4,3}.
     */
    public static int[] getMinULC(BufferedReader reader, int[] tileDimention) throws IOException {
    	int[] origin = getOrigin(reader);
    	// x <-> y
    	origin[0] -= tileDimention[1];
    	origin[1] -= tileDimention[0];
    	origin[2] -= tileDimention[2];
    	return origin;
    }	
	
	/**
	 * Decodes a complete in-memory TIFF, including multi-slice stacks, into an ImagePlus through
	 * MyTiffDecoder.
	 */
	public static ImagePlus BytesToImage(byte[] image) throws IOException {
		Opener op = new Opener();
        TiffDecoder td = new MyTiffDecoder(image);
        return op.openTiffStack(td.getTiffInfo());
    }
    
    /**
     * Encodes with the image's own FileInfo, producing bytes in the form BytesToImage reads.
     */
    public static byte[] ImageToBytes(ImagePlus img) throws IOException {
	    FileInfo fi = img.getFileInfo();
	    TiffEncoder encoder = new TiffEncoder(fi);
	    ByteArrayOutputStream imgOutStream = new ByteArrayOutputStream();
		encoder.write(imgOutStream);
	    return imgOutStream.toByteArray();
    }
    
    /**
     * Pixel (j,k) of ImageJ slice i (1-based) lands on prev[x+j][y+k][z+i-1], keeping the larger
     * of cell and pixel, so any non-negative pixel replaces the -1 set by initializeTile. A target
     * outside prev raises IndexOutOfBoundsException naming the stack size and the cell.
     */
    public static void merge(int x, int y, int z, short[][][] prev, ImagePlus stackImg) {
		ImageStack stack = stackImg.getStack();
		int w = stack.getWidth(), h = stack.getHeight(), d = stack.getSize();
		for (int i = 1; i <= d; i++ ) {
			int tileZ = i+z-1;
			ImageProcessor slice = stack.getProcessor(i);
			for (int j = 0; j < w; j++) {
				for (int k = 0; k < h; k++) {
					int tileX = x+j;
					int tileY = y+k;
					int val = slice.getPixel(j, k);
					try {
						short tileVal = prev[tileX][tileY][tileZ];
						short max = (short) Math.max(val,  tileVal);
						prev[tileX][tileY][tileZ] = max;
					} catch (IndexOutOfBoundsException e) {
						throw new IndexOutOfBoundsException("tile dimension: " + w + ", " + h + "," + d +
								"; tileX: " + tileX + ", tileY: " + tileY + ", tileZ: " + tileZ);
					}
				}
			}
		}
	}
	
	/**
	 * Each depth index becomes one slice: tile[j][k][i-1] goes to pixel (j,k) of slice i.
	 */
	public static ImagePlus createTile(short[][][] tile, short emptyVoxelValue) { 
		// Sizes come from the first row and column, so the array must be non-empty and
		// rectangular.
		int w = tile.length, h = tile[0].length, d = tile[0][0].length;
		// -1 marks voxels that no stack image has filled
		short empty = -1;
		ImageStack newTile = new ImageStack(w, h);
		for (int i = 1; i <= d; i++) {
			ImageProcessor tileSlice = new ByteProcessor(w, h);
			for (int j = 0; j < w; j++) {
				for (int k = 0; k < h; k++) {
					if (tile[j][k][i-1] == empty) {
						tileSlice.putPixel(j, k, emptyVoxelValue);
					} else {
						tileSlice.putPixel(j, k, tile[j][k][i-1]);
					}
				}
			}
			newTile.addSlice("", tileSlice);
		}
		return new ImagePlus("newImage", newTile);
	}
	
	/**
	 * Row lengths are taken from tile[0], so every row must share that length.
	 */
	public static void initializeTile(short[][][] tile) {
		for (int i = 0; i < tile.length; i++) {
        	for (int j = 0; j < tile[0].length; j++) {
        		Arrays.fill(tile[i][j], (short) -1);
        	}
        }
	}
}
