/*
 * Shared constants: CSV file names, configuration keys passed from the driver to tasks, the job
 * name, a default transformation value and the three-coordinate dimension count.
 */
package zenratro;

public class ConstantsHelper {
	public static final String STACK_POSITIONS = "StackPositions_pixels.csv";
	public static final String STACK_IDS = "StackIds.csv";
	public static final String PARAMETERS = "Parameters.csv";
	public static final String STACK_TRANSFORMATION = "StackTransformation.csv";
	
	public static final String EMPTY_VOXEL_VALUE = "emptyVoxelValue";
	public static final String TILE_DIMENSIONS = "tileDim";
	
	/**
	 * Number of coordinates per stack position row; getOrigin skips rows with fewer columns than
	 * this.
	 */
	public static final int DIMENSIONS = 3;
	public static final String JOB_NAME = "Re-tile Mapreduce";
	
	public static final String TRANSFORMATION_TYPE = "transformationType";
	public static final String DEFAULT_TRANSFORMATION = "Identity";
}
