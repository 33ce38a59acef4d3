/*
 * Checks SelraNia_2's Perform_Linear_Transform when it is called with an output count and when it
 * is called with output and input lists, and checks that its main either prints the outputs or
 * reports the error. Both tests turn the same 2x3 stack with the same L, so both expect the new
 * corner (20, -12, 0).
 */
package SelraNia;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mathworks.toolbox.javabuilder.MWClassID;
import com.mathworks.toolbox.javabuilder.MWNumericArray;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

public class SelraNia_2Test {

    @Test
    public void nargoutAndListFormsGiveTheSameResult() throws Exception {
        // a 2x3 stack at (y, x, z) = (10, 20, 0), turned by L in (y, x, z) order
        MWNumericArray pixels = MWNumericArray.newInstance(new int[]{2, 3, 1}, new short[]{1, 4, 2, 5, 3, 6}, MWClassID.UINT16);
        MWNumericArray position = MWNumericArray.newInstance(new int[]{1, 3}, new double[]{10, 20, 0}, MWClassID.DOUBLE);
        // Read column-major, L maps (y, x, z) to (x, -y, z). The corners y 10..12 and x 20..21
        // become y' 20..21 and x' -12..-10, so the lowest corner is (20, -12, 0) and the result is
        // 3 wide and 2 high.
        MWNumericArray L = MWNumericArray.newInstance(new int[]{3, 3}, new double[]{0, -1, 0, 1, 0, 0, 0, 0, 1}, MWClassID.DOUBLE);
        MWNumericArray b = MWNumericArray.newInstance(new int[]{3, 1}, new double[]{0, 0, 0}, MWClassID.DOUBLE);

        SelraNia_2 first = new SelraNia_2();
        SelraNia_2 second = new SelraNia_2(System.getProperty("java.io.tmpdir"));
        Object[] byCount = first.Perform_Linear_Transform(2, pixels, position, L, b);
        // A two-element list, into which the list form writes the two outputs.
        List<Object> byList = Arrays.asList(new Object[2]);
        second.Perform_Linear_Transform(byList, Arrays.asList(pixels, position, L, b));

        assertArrayEquals(new double[]{20, -12, 0}, ((MWNumericArray) byCount[1]).getDoubleData());
        assertArrayEquals(new double[]{20, -12, 0}, ((MWNumericArray) byList.get(1)).getDoubleData());
        short[][][] turned = (short[][][]) ((MWNumericArray) byCount[0]).toArray();
        // Output voxel (0,0) sits at y'=20, x'=-12, which the inverse of L takes back to source
        // x=0, y=2, whose value is 3; each output column reads one source row in reverse.
        assertArrayEquals(new short[][][]{{{3}, {6}}, {{2}, {5}}, {{1}, {4}}}, turned);
        assertArrayEquals(turned, (short[][][]) ((MWNumericArray) byList.get(0)).toArray());

        SelraNia_2.disposeAllInstances();
    }

    @Test
    public void mainPrintsTheResultOrTheError() {
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            System.setErr(new PrintStream(printed, true));
            // The text arguments carry the same values in row-major MATLAB notation, so the second
            // output prints as the row 20 -12 0.
            SelraNia_2.main(new String[]{"[1 2 3;4 5 6]", "[10 20 0]", "[0 1 0;-1 0 0;0 0 1]", "[0;0;0]"});
            assertTrue(printed.toString().contains("20 -12 0"), printed.toString());
            printed.reset();
            // With only three inputs there is no b and the transform raises an MWException, which
            // main is expected to print instead of throwing.
            SelraNia_2.main(new String[]{"[1 2 3;4 5 6]", "[10 20 0]", "[0 1 0;-1 0 0;0 0 1]"});
            assertTrue(printed.toString().contains("MWException"), printed.toString());
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
    }
}
