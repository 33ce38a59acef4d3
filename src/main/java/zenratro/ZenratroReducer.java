/*
 * Rebuilds each output tile from the pieces the mappers sent under that tile's key. Every piece is
 * merged into a tileWidth by tileHeight by tileDepth short array at its stored offset, and the
 * result is turned into one image and written as bytes. The tile size must match the mapper's,
 * because the offsets were computed against it. Counters add up the tile corner coordinates and
 * count the tiles written.
 */
package zenratro;

import ij.ImagePlus;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ZenratroReducer extends Reducer <Text, ZenratroMR.ImageAndOffsetInTile, Text, BytesWritable> {
	private static final Logger logger = LogManager.getLogger(ZenratroReducer.class);
	private int tileWidth, tileHeight, tileDepth;
	private short emptyVoxelValue;
	private Map<String, String> parameters = null;
		
	
	public static enum COORDS_COUNTER {
		X,
		Y, 
		Z,
		TOTAL_TILES
	}
	
	
	@Override
    protected void setup(Context context) throws IOException
    {	    
	    parameters = new HashMap<String,String>();
	    readCacheFile(context);	
    }
	
	
	@Override
	public void reduce(Text tileId, Iterable<ZenratroMR.ImageAndOffsetInTile> pieces, Context context) throws IOException, InterruptedException 
	{	
		logger.info("tile " + tileId.toString() + " combining launch");
		// The array is indexed [x][y][z]; initializeTile prepares it before any piece is merged
		// in.
		short[][][] pixels = new short[tileWidth][tileHeight][tileDepth];
		ZenratroHelper.initializeTile(pixels);
		
		for (ZenratroMR.ImageAndOffsetInTile piece : pieces) {
			BytesWritable imageBytes = piece.getImageBytes();
			int offsetX = piece.getOffsetX().get();
			int offsetY = piece.getOffsetY().get();
			int offsetZ = piece.getOffsetZ().get();	
			
			ImagePlus img = ZenratroHelper.BytesToImage(imageBytes.copyBytes()); // copyBytes returns an array of the current size
			// Pieces are merged in the order they arrive; where two pieces cover the same voxel,
			// the result depends on ZenratroHelper.merge.
			ZenratroHelper.merge(offsetX, offsetY, offsetZ, pixels, img);
		}
		
		ImagePlus outputTile = ZenratroHelper.createTile(pixels, emptyVoxelValue);
		byte[] outputByte = ZenratroHelper.ImageToBytes(outputTile);
		BytesWritable output = new BytesWritable(outputByte);
        context.write(tileId, output);
        // The key is parsed back from the mapper's "x_y_z" form, e.g. "50_-50_0" gives 50, -50 and
        // 0.
        int[] coords = Arrays.stream(tileId.toString().split("_")).mapToInt(Integer::parseInt).toArray();
        // The X, Y and Z counters sum the corners of all tiles, e.g. tiles at x 50 and 150 give X
        // 200 with TOTAL_TILES 2.
        context.getCounter(COORDS_COUNTER.X).increment(coords[0]);
        context.getCounter(COORDS_COUNTER.Y).increment(coords[1]);
        context.getCounter(COORDS_COUNTER.Z).increment(coords[2]);
        context.getCounter(COORDS_COUNTER.TOTAL_TILES).increment(1);
        logger.info("stack " + tileId.toString() + " zenratro complete!");
    }
	
	
	@Override
	protected void cleanup(Context context)
	{
	}
	
	
	private Text finalTileCoords(String tileId) 
	{
		String[] coords = tileId.split("_");
		String x = reformatTileCoord(coords[0]);
		String y = reformatTileCoord(coords[1]);
		String z = reformatTileCoord(coords[2]);
		return new Text(x + "_" + y + "_" + z);
	}


	private String reformatTileCoord(String coord) 
	{
		int value = Integer.parseInt(coord);
		// Values above zero keep their text, and others get an "m" prefix with the sign dropped:
		// "-50" becomes "m50", and "0" becomes "m0".
		return value > 0 ? coord : "m" + (-value);
	}
	
	
	private void readCacheFile(Context context) throws IOException {
		// Only tile size and the empty voxel value come from the configuration; Parameters.csv is
		// read when cache files are present, and a missing file is logged.
		String[] tileDimInfo = context.getConfiguration().get(ConstantsHelper.TILE_DIMENSIONS).split(",");
	    tileWidth = Integer.parseInt(tileDimInfo[0]);
	    tileHeight = Integer.parseInt(tileDimInfo[1]);
	    tileDepth = Integer.parseInt(tileDimInfo[2]);
	    
	    String voxelValue = context.getConfiguration().get(ConstantsHelper.EMPTY_VOXEL_VALUE);
	    emptyVoxelValue = Short.parseShort(voxelValue); 
	    
	    URI[] cacheFiles = context.getCacheFiles();
        if (cacheFiles != null && cacheFiles.length > 0)
        {    	    	        	    
    	    Configuration conf = context.getConfiguration();
    	    FileSystem fs = FileSystem.get(conf);
    	    String csvPath = conf.get("csvPath"); 
    	    BufferedReader reader;
    	    
    	    try {
    	    	reader = new BufferedReader(new InputStreamReader(fs.open(new Path(csvPath + "/" + ConstantsHelper.PARAMETERS))));
    	    	ZenratroHelper.getParameters(reader, parameters);
    	    	reader.close();
        	} catch (FileNotFoundException e) {
        		logger.info("file Parameters.csv not present");
        	}
    	}     
	}
	
}
