/*
 * Checks ZenratroHelper's CSV and tile routines on small inputs. Stack positions and the origin
 * come back with their first two columns swapped. Merged pieces keep the larger value at each
 * voxel, and createTile fills the untouched voxels.
 */
package zenratro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import ij.ImagePlus;
import ij.process.ShortProcessor;

import java.io.BufferedReader;
import java.io.StringReader;

import org.junit.jupiter.api.Test;

public class ZenratroHelperTest {

	private static BufferedReader csv(String text) {
		return new BufferedReader(new StringReader(text));
	}

	@Test
	public void stackPositionsAndOriginSwapXAndY() throws Exception {
		int[] minULC = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
		// Rows are read as y,x,z and returned as x,y,z. minULC keeps the smallest value of each: x
		// min(1,8)=1, y min(5,2)=2, z min(0,3)=0.
		double[][] positions = ZenratroHelper.readStackPositions(csv("5,1,0\n2,8,3\n"), minULC);
		assertArrayEquals(new double[]{1, 5, 0}, positions[0]);
		assertArrayEquals(new double[]{8, 2, 3}, positions[1]);
		assertArrayEquals(new int[]{1, 2, 0}, minULC);
		// rows with fewer than three columns are skipped
		assertArrayEquals(new int[]{1, 2, 0}, ZenratroHelper.getOrigin(csv("5,1,0\n2,8,3\n0,0\n")));
	}

	@Test
	public void mergeKeepsTheBrightestVoxelAndCreateTileFillsEmptyOnes() {
		short[][][] tile = new short[4][3][2];
		ZenratroHelper.initializeTile(tile);
		ShortProcessor piece = new ShortProcessor(2, 1);
		piece.putPixel(0, 0, 5);
		piece.putPixel(1, 0, 9);
		// Places the 2x1 piece at x offset 1, y offset 2 and slice index 1, which createTile
		// exposes as ImageJ slice 2.
		ZenratroHelper.merge(1, 2, 1, tile, new ImagePlus("", piece));
		piece.putPixel(0, 0, 8);
		piece.putPixel(1, 0, 3);
		ZenratroHelper.merge(1, 2, 1, tile, new ImagePlus("", piece));

		ImagePlus result = ZenratroHelper.createTile(tile, (short) 111);
		// Pixel (1,2) received 5 and then 8, and pixel (2,2) received 9 and then 3, so the larger
		// value wins each time.
		assertEquals(8, result.getStack().getProcessor(2).getPixel(1, 2));
		assertEquals(9, result.getStack().getProcessor(2).getPixel(2, 2));
		assertEquals(111, result.getStack().getProcessor(1).getPixel(1, 2));

		// An x offset of 3 puts the piece's second column at index 4, past the tile's first
		// dimension of size 4.
		assertThrows(IndexOutOfBoundsException.class, () -> ZenratroHelper.merge(3, 2, 1, tile, new ImagePlus("", piece)));
	}
}
