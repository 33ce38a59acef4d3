/*
 * Turns the split handed to initialize into a single record. The first nextKeyValue call opens the
 * split's file through the job configuration's file system, reads the split's length in bytes into
 * a reused BytesWritable and closes the stream; later calls return false. initialize must run
 * before nextKeyValue, because nextKeyValue uses the split and context that initialize keeps.
 */
package zenratro;

import java.io.IOException;

import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Gives the whole file of its split as a single record: no key, and the file's bytes as the value.
 */
class WholeFileRecordReader extends RecordReader<NullWritable, BytesWritable> {

    private FileSplit fileSplit;
    private TaskAttemptContext context;
    private BytesWritable value = new BytesWritable();
    /**
     * Set once the record has been produced; it ends the iteration and moves the progress from 0
     * to 1.
     */
    private boolean processed = false;

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context) {
        this.fileSplit = (FileSplit) split;
        this.context = context;
    }

    @Override
    public boolean nextKeyValue() throws IOException {
        if (processed) {
            return false;
        }
        // Reads from the start of the file for the split's length, which is the whole file because
        // WholeFileInputFormat never splits. A zero-length split still yields one record with an
        // empty value.
        byte[] contents = new byte[(int) fileSplit.getLength()];
        Path file = fileSplit.getPath();
        FileSystem fs = file.getFileSystem(context.getConfiguration());
        FSDataInputStream in = fs.open(file);
        try {
            IOUtils.readFully(in, contents, 0, contents.length);
            value.set(contents, 0, contents.length);
        } finally {
            // Closed in finally, so the stream is also released when readFully throws on a short
            // read.
            IOUtils.closeStream(in);
        }
        processed = true;
        return true;
    }

    @Override
    public NullWritable getCurrentKey() {
        return NullWritable.get();
    }

    @Override
    public BytesWritable getCurrentValue() {
        return value;
    }

    @Override
    public float getProgress() {
        return processed ? 1.0f : 0.0f;
    }

    /**
     * Nothing to release here, because nextKeyValue already closed its stream.
     */
    @Override
    public void close() {

    }
}
