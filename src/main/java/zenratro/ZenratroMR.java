/*
 * Hadoop driver for the re-tiling job, run through ToolRunner. run reads positional arguments,
 * deletes the old local output folder, stores the tile size, empty-voxel value and CSV folder in
 * the job configuration, and sets the mapper, reducer, whole-file formats and ImageAndOffsetInTile
 * map value. After the job succeeds it turns the reducer's coordinate counters into average
 * coordinates and recomputes the minimum corner from the stack-position CSV. Each result goes to a
 * one-line CSV file beside the tile output. ImageAndOffsetInTile carries a TIFF image and its x,
 * y, z offset from map to reduce.
 */
package zenratro;

import java.io.BufferedReader;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.Counters;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ZenratroMR extends Configured implements Tool {
	
	private final static Logger logger = LogManager.getLogger(ZenratroMR.class);
	
	int tileWidth, tileHeight, tileDepth;
	double[][] stackPositions = null;
	
	
	double[][] T; // transformation matrix of this stack
	/**
	 * Set by run from the stack-position CSV after the job succeeds, in getOrigin's swapped order.
	 */
	int[] minULC;
	
	Map<String, Integer> stackIds = new HashMap<>();
	Map<String, String> parameters = new HashMap<>();
	
	public int run(String[] args) throws Exception {
		System.out.println("running zenratro job");
		// args[0] is not read; args[1] to args[4] are the image folder, CSV folder, output folder
		// and tile size as comma-separated x,y,z, and args[5] optionally replaces the empty-voxel
		// value.
		String imageFolderPath = args[1];
		String csvFolderPath = args[2];
		String outputFolderName = args[3];
		// tile dimention in x,y,z order
		String tileDim = args[4];
		String emptyVoxelValue = "111";
		if (args.length > 5) {
			emptyVoxelValue = args[5];	
		}
		// Tiles go into a Zoom1 subfolder so the avgCoords and minULC folders written later sit
		// beside it.
		String outputPath = outputFolderName + "/Zoom1";
		
		// Uses java.io.File, so this clears a folder on the local file system, removing all of
		// outputFolderName, not just Zoom1.
		deleteDirectory(outputFolderName);
		
		Configuration conf = this.getConf();
		Job job = Job.getInstance(conf, ConstantsHelper.JOB_NAME);
		job.setJarByClass(ZenratroMR.class);
		
		// set conf
		Configuration jobConf = job.getConfiguration();
		// Tasks read these keys back from the job configuration; tileDim stays one comma-separated
		// string.
		jobConf.setStrings(ConstantsHelper.TILE_DIMENSIONS, tileDim);
		jobConf.setStrings(ConstantsHelper.EMPTY_VOXEL_VALUE, emptyVoxelValue);
		jobConf.set("mapreduce.output.textoutputformat.separator", ",");
		jobConf.set("output-file-format", "png");
		// Stops Hadoop from writing the _SUCCESS marker file into the output folder.
		jobConf.set("mapreduce.fileoutputcommitter.marksuccessfuljobs","false");
		jobConf.set("csvPath", csvFolderPath);
		
		// set mapper and input 
		job.setMapperClass(ZenratroMapper.class);
		System.out.println("set mapper class");
		job.setInputFormatClass(WholeFileInputFormat.class);
		System.out.println("set input format class");
		job.setMapOutputKeyClass(Text.class);
		System.out.println("set map output key class");
		job.setMapOutputValueClass(ImageAndOffsetInTile.class);
		System.out.println("set image and off set in tile class");
		
		// set reducer and output
		job.setReducerClass(ZenratroReducer.class);
		System.out.println("set reducer class");
		job.setOutputKeyClass(Text.class);
		System.out.println("set output key class");
		job.setOutputValueClass(BytesWritable.class);
		System.out.println("set output value class");
		job.setOutputFormatClass(WholeFileOutputFormat.class);
		System.out.println("set output format class");
		
		
		// add cache
		job.addCacheFile(new URI(csvFolderPath));
		FileInputFormat.addInputPath(job, new Path(imageFolderPath));
		FileOutputFormat.setOutputPath(job, new Path(outputPath));
		
		if (!job.waitForCompletion(true)) {
			logger.error("Map-Reduce Job Failed");
			return 1;
		}
		
		try {
			System.out.println("computing average coordinates");
            Counters counters = job.getCounters();
            long x = counters.findCounter(ZenratroReducer.COORDS_COUNTER.X).getValue();
            long y = counters.findCounter(ZenratroReducer.COORDS_COUNTER.Y).getValue();
            long z = counters.findCounter(ZenratroReducer.COORDS_COUNTER.Z).getValue();
            long total = counters.findCounter(ZenratroReducer.COORDS_COUNTER.TOTAL_TILES).getValue();
            String[] tileDimInfo = tileDim.split(",");
            // Each integer-division average is shifted by half a tile; an X sum of 300 over 3
            // tiles with tile width 64 gives 100 + 32 = 132. A TOTAL_TILES of 0 makes the division
            // throw, and the catch below returns 1.
            int shiftX = Integer.parseInt(tileDimInfo[0]) / 2;
            int shiftY = Integer.parseInt(tileDimInfo[1]) / 2;
            int shiftZ = Integer.parseInt(tileDimInfo[2]) / 2;
            long avgX = x / total + shiftX;
            long avgY = y / total + shiftY;
            long avgZ = z / total + shiftZ;
            

            FileSystem fs = FileSystem.get(conf);
            // Written as x,y,z,total with no header or newline.
            String avgCoords = avgX + "," + avgY + "," + avgZ + "," + total;
            writeToCSV(fs, avgCoords, outputFolderName, "avgCoords");
            BufferedReader reader = new BufferedReader(new InputStreamReader(fs.open(new Path(
					csvFolderPath + "/" + ConstantsHelper.STACK_POSITIONS))));
            // calculate minULC for transformation
            int[] tileDimention = new int[tileDimInfo.length];
            // Only the first three values are parsed, so tileDim needs at least three
            // comma-separated integers.
            for (int i = 0; i < ConstantsHelper.DIMENSIONS; i++) {
            	tileDimention[i] = Integer.parseInt(tileDimInfo[i]);
            }
            // getOrigin, not getMinULC, so the stored corner is not shifted back by a tile.
            minULC = ZenratroHelper.getOrigin(reader);
            reader.close();
            String minULCString = minULC[0] + "," + minULC[1] + "," + minULC[2];
            writeToCSV(fs, minULCString, outputFolderName, "minULC");
            return 0;
		} catch (Exception e) {
            logger.error("Job Failed", e);
		}
		return 1;
		
		
	}
	
	/**
	 * Writes data to dirPath/fileName/fileName.csv on the given file system, creating the folder
	 * first.
	 */
	private static void writeToCSV(FileSystem fs, String data, String dirPath, String fileName) throws IOException {
		String fileFolderPath = dirPath + "/" + fileName;
        fs.mkdirs(new Path(fileFolderPath));
        System.out.println("writing contents to a csv file");
        String filePath = fileFolderPath + "/" + fileName + ".csv";
        FSDataOutputStream outputStream = fs.create(new Path(filePath));
        // writeBytes keeps only the low byte of each char, enough for the digits, signs and commas
        // written here.
        outputStream.writeBytes(data);
        outputStream.close();
        logger.info("End Write file into hdfs");
	}
	
	
	/**
    * Writable class that wraps a byte array representing TIFF file and the 
    * offset of that image within a tile.
    */
	static public class ImageAndOffsetInTile implements Writable {

		private BytesWritable imageBytes;
	    private IntWritable offsetX; // x offset within a tile
		private IntWritable offsetY;
		private IntWritable offsetZ;
		
		/**
		 * The no-argument constructor lets Hadoop create empty instances and fill them through
		 * readFields.
		 */
		public ImageAndOffsetInTile() {
			init();
		}
			
		/**
		 * stackInfo supplies the x, y and z offsets in its first three entries; set copies the
		 * bytes into this object's own BytesWritable.
		 */
		public ImageAndOffsetInTile(BytesWritable bytes, int[] stackInfo) {
			init();
			imageBytes.set(bytes);
			this.offsetX.set(stackInfo[0]);
			this.offsetY.set(stackInfo[1]);
			this.offsetZ.set(stackInfo[2]);
		}
			
		private void init() {
			this.imageBytes = new BytesWritable();
			this.offsetX = new IntWritable();
			this.offsetY = new IntWritable();
			this.offsetZ = new IntWritable();
		}

		@Override
		public void write(DataOutput out) throws IOException {
		    // readFields must read back in this same order: image bytes, then x, y, z.
		    imageBytes.write(out);
			offsetX.write(out);
			offsetY.write(out);
			offsetZ.write(out);
		}

		@Override
		public void readFields(DataInput in) throws IOException {
		    imageBytes.readFields(in);
			offsetX.readFields(in);
			offsetY.readFields(in);
			offsetZ.readFields(in);
		}
		
		@Override
		public String toString() {
			// Labels the value by offsets only, such as 0_64_2, leaving out the image.
			return offsetX.toString() + "_" + offsetY.toString()
					+ "_" + offsetZ.toString();
		}

		/**
		 * @return the imageBytes
		 */
		public BytesWritable getImageBytes() {
			return imageBytes;
		}

		/**
		 * @param imageBytes the imageBytes to set
		 */
		public void setImageBytes(BytesWritable imageBytes) {
			// Setters replace the wrapped writable instead of copying it, so later changes to the
			// passed object show through.
			this.imageBytes = imageBytes;
		}

		/**
		 * @return the offsetX
		 */
		public IntWritable getOffsetX() {
			return offsetX;
		}

		/**
		 * @param offsetX the offsetX to set
		 */
		public void setOffsetX(IntWritable offsetX) {
			this.offsetX = offsetX;
		}

		/**
		 * @return the offsetY
		 */
		public IntWritable getOffsetY() {
			return offsetY;
		}

		/**
		 * @param offsetY the offsetY to set
		 */
		public void setOffsetY(IntWritable offsetY) {
			this.offsetY = offsetY;
		}
		
		/**
		 * @return the offsetZ
		 */
		public IntWritable getOffsetZ() {
			return offsetZ;
		}

		/**
		 * @param offsetZ the offsetZ to set
		 */
		public void setOffsetZ(IntWritable offsetZ) {
			this.offsetZ = offsetZ;
		}
	}
	
	/**
	 * Deletes children before the folder itself, since File.delete cannot remove a directory that
	 * still has entries.
	 */
	protected static void deleteDirectory(String path) {
		// delete existing output
		File outputDir = new File(path);
		if (outputDir.isDirectory()) {
			File[] listFiles = outputDir.listFiles();
			for (File file : listFiles) {
				if (file.isDirectory()) {
					deleteDirectory(file.getPath());
				} else {
					file.delete();
				}
			}
			outputDir.delete();
			logger.info("delete files from path: " + path);
		} else {
			logger.info("no previous history");
		}
	}

	
	/**
	 * Exits with the return code of run, or with 1 when run throws; the exception is logged.
	 */
	public static void main(String[] args) {
		int exitCode = 1;
		try {
			exitCode = ToolRunner.run(new ZenratroMR(), args);
		} catch (Exception e) {
			logger.error("", e);
		}
		System.exit(exitCode);
	}

}
