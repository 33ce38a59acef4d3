/*
 * Cuts each transformed .tif stack into pieces that fit a fixed grid of tiles, keyed by the tile's
 * upper left corner. setup reads the tile size and the empty voxel value from the job
 * configuration, and reads the CSV side files from csvPath: positions, ids, parameters and
 * per-stack transforms. map then finds the stack's row by its file name and runs the RtTransform
 * method whose name matches the transformation type. It then emits one cropped piece per
 * overlapping tile, with that piece's offset inside the tile. setup must run first, since map uses
 * every field it fills.
 */
package zenratro;

import ij.ImagePlus;
import ij.ImageStack;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.EnumUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ZenratroMapper extends Mapper<Object, BytesWritable, Text, ZenratroMR.ImageAndOffsetInTile> {
	private static final Logger logger = LogManager.getLogger(ZenratroMapper.class);
    private Text fileNameKey;
    private String transformationType = ConstantsHelper.DEFAULT_TRANSFORMATION;
    private int tileWidth, tileHeight, tileDepth;
    private short emptyVoxelValue;
    /**
     * stackPositions rows are indexed by 0-based stack id, and T rows are indexed the same way, so
     * row i of each belongs to the same stack.
     */
    private double[][] stackPositions = null, T;	
    private int[] minULC;
    private Map<String, Integer> stackIds = null;
    private Map<String, String> parameters = null;
    
    @Override
    protected void setup(Context context) throws IOException 
    {   
		System.out.println("in the set up method");
		stackIds = new HashMap<String,Integer>();	
		parameters = new HashMap<String,String>();
	    
	    // read other files (if available) in distributed cache. Currently handled: StackPositions_pixels.csv, StackIds.csv, Parameters.csv, StackTransformation.csv
	    readCacheFile(context);	
	    
	    // TILE_DIMENSIONS is read as "width,height,depth", for example "100,100,50".
	    String[] tileDimInfo = context.getConfiguration().get(ConstantsHelper.TILE_DIMENSIONS).split(",");
	    tileWidth = Integer.parseInt(tileDimInfo[0]);
	    tileHeight = Integer.parseInt(tileDimInfo[1]);
	    tileDepth = Integer.parseInt(tileDimInfo[2]);
	    
	    // A transformation type from Parameters.csv overrides the default; the value is matched
	    // later against RtTransform's enum and method names.
	    transformationType = parameters.containsKey(ConstantsHelper.TRANSFORMATION_TYPE) ? parameters.get(ConstantsHelper.TRANSFORMATION_TYPE) : transformationType;
	    logger.info("TRANSFORMATION TYPE : " + transformationType);
	    System.out.println("Transformation is: " + transformationType);
	    String filePathString = ((FileSplit) context.getInputSplit()).getPath().toString();
	    fileNameKey = new Text(filePathString);
	    // move the tile grid origin one tile before the smallest stack corner
	    minULC[0] -= tileWidth;
	    minULC[1] -= tileHeight;
	    minULC[2] -= tileDepth;
    }
    
	
    @Override
    public void map(Object key, BytesWritable imageByte, Context context) throws InterruptedException 
    {
    	System.out.println("in the mapper method");
    	// The split input's full path is the file name source; only its last segment after "/" is
    	// used.
    	String[] path = fileNameKey.toString().split("/");
    	String fileName = path[path.length - 1];

    	if (!fileName.endsWith(".tif"))
    		return;
    	String stackName = fileName.substring(0, fileName.length() - ".tif".length());
    	// Ids in StackIds.csv start at 1, so subtracting 1 gives the row in stackPositions and T;
    	// a name missing from the map fails here on unboxing null.
    	int stackId = stackIds.get(stackName) - 1; // stackId starts from 0
    	// position is the row inside stackPositions itself, not a copy, so any change made by the
    	// transform stays in the mapper's table.
    	double[] position = stackPositions[stackId];
    	
    	ImagePlus transformedStack = null;
			
		if (EnumUtils.isValidEnum(RtTransform.transformationType.class, transformationType.toUpperCase())) {
			try {
				// Reflection turns the type into a method name, e.g. "Rigid" looks up
				// rigid(BytesWritable, int, double[], double[][], short); every enum constant has
				// a same-named lowercase static method in RtTransform.
				Method transformMethod = RtTransform.class.getDeclaredMethod(transformationType.toLowerCase(), BytesWritable.class, int.class, double[].class, double[][].class, short.class);
				transformedStack = (ImagePlus) transformMethod.invoke(null, imageByte, stackId, position, T, emptyVoxelValue); 
			} catch (Exception e) {	
				String error = "stackId: " + stackId + ", transformationType: " + transformationType;
				throw new InterruptedException(e.toString() + "; " + error);	
			}
		} else {
			throw new InterruptedException(String.format("Transformation type {%s} is not supported.", transformationType));
		}
				
		// position may have been updated in place by the transformation
		int stackX = (int) position[0];
		int stackY = (int) position[1];
		int stackZ = (int) position[2];
		
		ImageStack stack = transformedStack.getStack();
		int stackWidth = stack.getWidth();
		int stackHeight = stack.getHeight();
		int stackDepth = stack.getSize();
		
		int[][] tilesPosition = getOverlappingTiles(stackX, stackY, stackZ, stackWidth, stackHeight, stackDepth);
		
		// Each loop runs over tile indices from first to last inclusive, so a stack crossing two
		// tiles along x runs that loop twice.
		for (int x = tilesPosition[0][0]; x <= tilesPosition[0][1]; x++) {
			for (int y = tilesPosition[1][0]; y <= tilesPosition[1][1]; y++) {
				for (int z = tilesPosition[2][0]; z <= tilesPosition[2][1]; z++) {
					// upper left corner of the tile in global coordinates
					int tileULCX = x * tileWidth + minULC[0];
					int tileULCY = y * tileHeight + minULC[1];
					int tileULCZ = z * tileDepth + minULC[2];
					
					// part of the stack that falls inside the tile, and its offset within the tile
					int startX = Math.max(0, tileULCX - stackX);
					int endX = Math.min(stackWidth, tileULCX + tileWidth - stackX);
					int offsetX = startX + stackX - tileULCX;
					
					int startY = Math.max(0, tileULCY - stackY);
					int endY = Math.min(stackHeight, tileULCY + tileHeight - stackY);
					int offsetY = startY + stackY - tileULCY;
					
					int startZ = Math.max(0, tileULCZ - stackZ);
					int endZ = Math.min(stackDepth, tileULCZ + tileDepth - stackZ);
					int offsetZ = startZ + stackZ - tileULCZ;
					
					int partialWidth = endX - startX;
					int partialHeight = endY - startY;
					int partialDepth = endZ - startZ;
					
					try {
						// The crop keeps only the part of the stack inside this tile, so partial
						// sizes range from 1 up to the full tile size.
						ImageStack partialStack = stack.crop(startX, startY, startZ, partialWidth, partialHeight, partialDepth);
						ImagePlus piece = new ImagePlus("", partialStack);
						byte[] output = ZenratroHelper.ImageToBytes(piece);
						// The key is the tile's global upper left corner, so every mapper sends
						// pieces of the same tile to the same reducer call.
						Text outputKey = getTileID(tileULCX, tileULCY, tileULCZ);
						int[] stackInfo = {offsetX, offsetY, offsetZ};
						ZenratroMR.ImageAndOffsetInTile outputValue = new ZenratroMR.ImageAndOffsetInTile(new BytesWritable(output), stackInfo);
						context.write(outputKey, outputValue);
					} catch (Exception e) {
						throw new IllegalArgumentException("zenratro failed at mapper partition: " + e);
					}
				}
			}
		}
    }
    
    
    // returns the first and last tile index along each axis that the stack overlaps
    private int[][] getOverlappingTiles(int stackX, int stackY, int stackZ, int stackWidth, int stackHeight, int stackDepth)
    {
    	System.out.println("getting the overlapping tiles");
    	int tile0ULX = minULC[0];
    	int tile0ULY = minULC[1];
    	int tile0ULZ = minULC[2];
    	
    	// Tile index is the distance from the grid origin divided by the tile size, e.g. (120 -
    	// (-50)) / 100 = 1. The end uses the last covered voxel, which is why 1 is subtracted:
    	// (120 + 100 + 50 - 1) / 100 = 2.
    	int startX = (stackX - tile0ULX) / tileWidth;
    	int endX = (stackX + stackWidth - tile0ULX - 1) / tileWidth;
    	int startY = (stackY - tile0ULY) / tileHeight;
    	int endY = (stackY + stackHeight - tile0ULY - 1) / tileHeight;
    	int startZ = (stackZ - tile0ULZ) / tileDepth;
    	int endZ = (stackZ + stackDepth - tile0ULZ - 1) / tileDepth;
    	
    	int[] x = {startX, endX};
    	int[] y = {startY, endY};
    	int[] z = {startZ, endZ};
    	return new int[][]{x, y, z};
    }
    
    
    private void readCacheFile(Context context) throws IOException {
    	System.out.println("reading the cache contents");
	    String voxelValue = context.getConfiguration().get(ConstantsHelper.EMPTY_VOXEL_VALUE);
	    // The empty voxel value comes from the job configuration and is read before the cache
	    // check, so it is set even when no cache files exist.
	    emptyVoxelValue = Short.parseShort(voxelValue); 
	    
	    URI[] cacheFiles = context.getCacheFiles();
        // Each side file is optional: a missing one is only logged and its field keeps its earlier
        // value. Any other IOException ends setup.
        if (cacheFiles != null && cacheFiles.length > 0)
        {    	    	        	    
    	    Configuration conf = context.getConfiguration();
    	    FileSystem fs = FileSystem.get(conf);
    	    String csvPath = conf.get("csvPath"); 
    	    BufferedReader reader;
    	    
    	    try {
    	    	reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/" + ConstantsHelper.STACK_POSITIONS))));
    	    	// Each component starts at Integer.MAX_VALUE so that readStackPositions can
    	    	// replace it with values from the file.
    	    	minULC = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
    	    	stackPositions = ZenratroHelper.readStackPositions(reader, minULC);
    	    	reader.close();
        	} catch (FileNotFoundException e) {
        		logger.info("file StackPositions_pixels.csv not present");
        	}
    	    
    	    try {
    	    	reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/" + ConstantsHelper.STACK_IDS))));
    	    	parseStackIds(reader);
    	    	reader.close();
        	} catch (FileNotFoundException e) {
        		logger.info("file StackIds.csv not present");
        	}
    	    
    	    try {
    	    	reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/" + ConstantsHelper.PARAMETERS))));
    	    	ZenratroHelper.getParameters(reader, parameters);
    	    	reader.close();
        	} catch (FileNotFoundException e) {
        		logger.info("file Parameters.csv not present");
        	}
    	    
    	    try {
    	    	reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/" + ConstantsHelper.STACK_TRANSFORMATION))));
    	    	readTransformation(reader);
    	    	reader.close();
        	} catch (FileNotFoundException e) {
        		logger.info("file StackTransformation.csv not present");
        	}
    	}     
    }
    
    
    // first line holds the row length in its second field, each following line is one stack's transformation
    private void readTransformation(BufferedReader reader) throws IOException {
    	System.out.println("reading transformation");
    	String line = reader.readLine();
    	String[] info = line.split(",");
    	// For a header line "T,12" the row length is 12; the linear transforms read indices 0 to
    	// 11 of a row, using 0 to 2 as translation and 3 to 11 as the 3x3 matrix.
    	int rowLength = Integer.parseInt(info[1]);
    	List<String[]> transformationList = new ArrayList<String[]>();
    	while ((line = reader.readLine()) != null) {
    		String[] row = line.split(",");
    		transformationList.add(row);
    	}
    	T = new double[transformationList.size()][rowLength];
    	for (int i = 0; i < transformationList.size(); i++) {
    		// Each row is replaced by the parsed line, so its real length follows the line's field
    		// count, not rowLength.
    		T[i] = Arrays.stream(transformationList.get(i)).mapToDouble(Double::parseDouble).toArray();
    	}
    }
    
    
    private void parseStackIds(BufferedReader reader) throws IOException {
    	System.out.println("parsing stack id's");
    	String line;
    	while ((line = reader.readLine()) != null) {
    		String[] row = line.split(",");
    		// Lines are "name,id"; a repeated name keeps the last id read.
    		stackIds.put(row[0], Integer.valueOf(row[1]));
    	}
    }
    
    
    private Text getTileID(int x, int y, int z) {
    	return new Text(x + "_" + y + "_" + z);
    }
    
    
    private Text getTileIDFixed(int x, int y, int z) {
    	int tileULCX = x - minULC[0];
    	int tileULCY = y - minULC[1];
    	int tileULCZ = z - minULC[2];
    	return new Text(tileULCX + "_" + tileULCY + "_" + tileULCZ);
    }
}
