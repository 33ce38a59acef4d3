/*
 * Stores each key/image record in two forms under the job's output path: the raw bytes as
 * TIF/<key>/<key>.tif, and every slice of the decoded image stack as its own file under
 * PNG/<key>/. The constructor reads the image format, file system and output path once, and every
 * write reuses them. Each write opens and closes its own streams, so close has nothing to release.
 */
package zenratro;

import ij.ImagePlus;
import ij.process.ImageProcessor;

import java.io.IOException;

import javax.imageio.ImageIO;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

class WholeFileRecordWriter extends RecordWriter<Text, BytesWritable> {

    private String format;
    private FileSystem fs;
    private String parentDir;

    public WholeFileRecordWriter(TaskAttemptContext job) throws IOException {
        Configuration conf = job.getConfiguration();
        // Used both as the file extension and as the ImageIO format name for the slices.
        format = conf.get("output-file-format");
        fs = FileSystem.get(job.getConfiguration());
        parentDir = FileOutputFormat.getOutputPath(job).toString();
    }

    /**
     * File name is just key + .tif
     */
    private String getFileName(Text key) {
        StringBuilder sb = new StringBuilder();
        sb.append(key.toString());
        sb.append(".tif");
        return sb.toString();
    }

    /**
     * Writes each slice of an image stack to disk as a separate image.
     */
    private void writeSlicesFromStack(String outputFolder, BytesWritable value) throws IOException {
        // copyBytes yields only the valid bytes, not the whole backing buffer.
        ImagePlus imgStack = ZenratroHelper.BytesToImage(value.copyBytes());
        int numSlices = imgStack.getNSlices();
        for (int i = 0; i < numSlices; i++) {
            StringBuilder sb = new StringBuilder();
            // Names are zero-based and padded to four digits, so the fourth slice with format
            // "png" becomes "0003.png".
            sb.append(String.format("%04d", i)); // add split number
            sb.append(".");
            sb.append(format); // add extension
            String fileName = sb.toString();
            // ImageJ stack processors are indexed from 1, hence i + 1.
            ImageProcessor ip = imgStack.getStack().getProcessor(i + 1);

            FSDataOutputStream sliceOut = fs.create(new Path(outputFolder, fileName));
            try {
                // ImageIO.write returns false rather than throwing when no writer exists for the
                // format.
                if (!ImageIO.write(ip.getBufferedImage(), format, sliceOut)) {
                    throw new IOException("No ImageIO writer for format " + format);
                }
            } catch (IOException ex) {
                // Closes the stream before rethrowing so a failed slice does not leave it open.
                sliceOut.close();
                throw ex;
            }

            sliceOut.close();
        }
    }

    @Override
    public void write(Text text, BytesWritable bytesWritable) throws IOException {
        StringBuffer sb = new StringBuffer();
        sb.append(parentDir);
        sb.append("/TIF/");
        sb.append(text.toString());
        String singleTilefolder = sb.toString();
        FSDataOutputStream out = fs.create(new Path(singleTilefolder, getFileName(text)));
        // The backing array can be longer than the data, so only getLength bytes are written.
        out.write(bytesWritable.getBytes(), 0, bytesWritable.getLength());
        out.close();

        sb = new StringBuffer();
        sb.append(parentDir);
        // The folder is named PNG whatever the configured format is.
        sb.append("/PNG/");
        sb.append(text.toString());
        singleTilefolder = sb.toString();
        writeSlicesFromStack(singleTilefolder, bytesWritable);
    }

    public void close(TaskAttemptContext context) {

    }
}
