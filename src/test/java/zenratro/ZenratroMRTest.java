/*
 * Builds image stacks and CSV inputs in a temporary directory, runs ZenratroMR through ToolRunner
 * and checks the tiles, PNG slices and summary CSVs it writes under out. Each test first calls
 * setUp to write the positions, ids and transformation type, then writes TIFF stacks into img.
 * Every voxel has a distinct value, so its place in a tile can be checked by value.
 */
package zenratro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.io.FileSaver;
import ij.process.ShortProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.util.ToolRunner;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the re-tile job as main does, through ToolRunner, in Hadoop's local job runner.
 */
public class ZenratroMRTest {

	@TempDir
	Path dir;

	// 16-bit voxel values, distinct for every voxel and below 256 so that 8-bit tiles keep them
	private static int value(int x, int y, int z) {
		return 1 + x + 10 * y + 50 * z;
	}

	private void writeStack(String name, int w, int h, int d) {
		ImageStack stack = new ImageStack(w, h);
		for (int z = 0; z < d; z++) {
			ShortProcessor slice = new ShortProcessor(w, h);
			for (int x = 0; x < w; x++) {
				for (int y = 0; y < h; y++) {
					slice.putPixel(x, y, value(x, y, z));
				}
			}
			stack.addSlice(slice);
		}
		new FileSaver(new ImagePlus(name, stack)).saveAsTiffStack(dir.resolve("img/" + name + ".tif").toString());
	}

	private void writeCsv(String name, String content) throws IOException {
		Files.writeString(dir.resolve("csv/" + name), content);
	}

	// the job's arguments: the tile size, then optionally the empty voxel value
	private String[] jobArgs(String... tileDimAndEmptyVoxelValue) {
		// The job reads stacks from img and CSVs from csv and writes to out, then takes the tile
		// size string. When the empty voxel value is left out, tiles show 111 where no voxel
		// lands.
		return Stream.concat(Stream.of("job", dir.resolve("img").toString(), dir.resolve("csv").toString(),
				dir.resolve("out").toString()), Stream.of(tileDimAndEmptyVoxelValue)).toArray(String[]::new);
	}

	private int runJob(String... tileDimAndEmptyVoxelValue) throws Exception {
		Configuration conf = new Configuration();
		// Keeps Hadoop's scratch files under the test's temporary directory.
		conf.set("hadoop.tmp.dir", dir.resolve("hadoop").toString());
		return ToolRunner.run(conf, new ZenratroMR(), jobArgs(tileDimAndEmptyVoxelValue));
	}

	private ImageStack tile(String key) {
		ImagePlus img = IJ.openImage(dir.resolve("out/Zoom1/TIF/" + key + "/" + key + ".tif").toString());
		assertNotNull(img, "tile " + key);
		return img.getStack();
	}

	private void setUp(String positions, String ids, String transformationType) throws IOException {
		Files.createDirectories(dir.resolve("img"));
		Files.createDirectories(dir.resolve("csv"));
		writeCsv(ConstantsHelper.STACK_POSITIONS, positions);
		writeCsv(ConstantsHelper.STACK_IDS, ids);
		writeCsv(ConstantsHelper.PARAMETERS, "transformationType:" + transformationType + "\n");
	}

	@Test
	public void retilesStacksIntoTilesWithPngSlicesAndCsvFiles() throws Exception {
		// Positions are y,x,z: stack1 at x=0,y=3 and stack2 at x=8,y=1; the origin is x=0,y=1,z=0.
		setUp("3,0,0\n1,8,0\n", "stack1,1\nstack2,2\n", "Identity");
		writeStack("stack1", 6, 4, 2);
		writeStack("stack2", 5, 4, 2);
		// A file in img that is not a stack; the job must still succeed and produce only the tiles
		// of the two stacks.
		Files.writeString(dir.resolve("img/notes.txt"), "not a stack");

		assertEquals(0, runJob("8,8,2"));

		File[] tiles = dir.resolve("out/Zoom1/TIF").toFile().listFiles();
		// stack1 spans x 0..5 and stack2 spans x 8..12, so with 8-wide tiles starting at origin x
		// 0 they fall into two tiles, each named by its corner as x_y_z.
		assertEquals(2, tiles.length);
		ImageStack tile = tile("0_1_0");
		assertEquals(8, tile.getWidth());
		assertEquals(2, tile.getSize());
		// stack1's voxel (x,y,z) lies at (x, y+2, z) in the tile whose corner is (0,1,0)
		assertEquals(value(0, 0, 0), tile.getProcessor(1).getPixel(0, 2));
		assertEquals(value(5, 3, 1), tile.getProcessor(2).getPixel(5, 5));
		// Pixel (0,1) lies above stack1, which starts at tile row 2, and pixel (6,2) lies right of
		// its 6 columns, so both hold the default empty value 111.
		assertEquals(111, tile.getProcessor(1).getPixel(0, 1));
		assertEquals(111, tile.getProcessor(1).getPixel(6, 2));
		// stack2's top row y=1 matches the tile's corner, so its voxels keep their own x and y.
		assertEquals(value(4, 3, 1), tile("8_1_0").getProcessor(2).getPixel(4, 3));

		Path png = dir.resolve("out/Zoom1/PNG/0_1_0");
		assertTrue(Files.exists(png.resolve("0000.png")));
		// There is one PNG per slice, numbered from 0000, so a depth of 2 stops at 0001. The
		// sample reads back 86 = value(5,3,1) because that value fits in 8 bits.
		assertFalse(Files.exists(png.resolve("0002.png")));
		assertEquals(value(5, 3, 1), ImageIO.read(png.resolve("0001.png").toFile()).getRaster().getSample(5, 5, 0));

		// mean tile corner (0+8)/2, (1+1)/2, 0 plus half a tile, then the tile count
		assertEquals("8,5,1,2", Files.readString(dir.resolve("out/avgCoords/avgCoords.csv")));
		assertEquals("0,1,0", Files.readString(dir.resolve("out/minULC/minULC.csv")));
	}

	@Test
	public void translationMovesEachStackByItsRow() throws Exception {
		setUp("0,0,0\n", "stack1,1\n", "Translation");
		// The row 3,2,1 shifts x by 3, y by 2 and z by 1: voxel (0,0,0) ends at pixel (3,2) in
		// slice 2, and voxel (3,2,1) ends at (6,4) in slice 3.
		writeCsv(ConstantsHelper.STACK_TRANSFORMATION, "rows,3\n3,2,1\n");
		writeStack("stack1", 4, 3, 2);

		assertEquals(0, runJob("8,8,4", "7"));

		ImageStack tile = tile("0_0_0");
		assertEquals(value(0, 0, 0), tile.getProcessor(2).getPixel(3, 2));
		assertEquals(value(3, 2, 1), tile.getProcessor(3).getPixel(6, 4));
		// No voxel lands left of the moved stack or below its first slice, so both pixels show the
		// given empty value 7.
		assertEquals(7, tile.getProcessor(2).getPixel(2, 2));
		assertEquals(7, tile.getProcessor(1).getPixel(3, 2));
	}

	@Test
	public void rotationTurnsTheStackAboutZ() throws Exception {
		setUp("0,0,0\n", "stack1,1\n", "Rotation");
		// x' = 10 - y, y' = x: a 6x4 stack becomes 4x6 at x 7..10
		writeCsv(ConstantsHelper.STACK_TRANSFORMATION, "rows,12\n10,0,0,0,-1,0,1,0,0,0,0,1\n");
		writeStack("stack1", 6, 4, 2);

		assertEquals(0, runJob("16,16,2"));

		ImageStack tile = tile("0_0_0");
		assertEquals(value(0, 0, 0), tile.getProcessor(1).getPixel(10, 0));
		// Voxel (5,3,1) goes to x' = 10 - 3 = 7 and y' = 5, in slice 2.
		assertEquals(value(5, 3, 1), tile.getProcessor(2).getPixel(7, 5));
		// x 6 lies left of the turned stack and y 6 lies past its 6 rows, so both pixels are
		// empty.
		assertEquals(111, tile.getProcessor(1).getPixel(6, 0));
		assertEquals(111, tile.getProcessor(1).getPixel(7, 6));
	}

	@Test
	public void unknownTransformationTypeFailsTheJob() throws Exception {
		setUp("0,0,0\n", "stack1,1\n", "Warp");
		writeStack("stack1", 4, 3, 2);

		// An unknown type makes run return 1 instead of throwing.
		assertEquals(1, runJob("8,8,2"));
		// main ends the process with run's return code
		String[] command = Stream.concat(Stream.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), ZenratroMR.class.getName(), "-D", "hadoop.tmp.dir=" + dir.resolve("hadoop")),
				Stream.of(jobArgs("8,8,2"))).toArray(String[]::new);
		// The child JVM runs main with this test's class path and gets hadoop.tmp.dir as a -D
		// generic option ahead of the same job arguments.
		Process main = new ProcessBuilder(command).inheritIO().start();
		assertEquals(1, main.waitFor());
	}

	@Test
	public void everyTransformationTypeResolvesToItsMethod() throws Exception {
		for (RtTransform.transformationType type : RtTransform.transformationType.values()) {
			// getDeclaredMethod throws NoSuchMethodException, which fails the test, if any
			// constant has no method named by its lowercased name with this parameter list.
			RtTransform.class.getDeclaredMethod(type.name().toLowerCase(), BytesWritable.class, int.class, double[].class, double[][].class, short.class);
		}
	}
}
