/*
 * Makes each input file exactly one map record. Splitting is turned off, and each split gets a
 * fresh WholeFileRecordReader that returns the file's bytes.
 */
package zenratro;

import java.io.IOException;

import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

/**
 * Reads every input file, unsplit, as one record through one WholeFileRecordReader per split.
 */
class WholeFileInputFormat extends FileInputFormat<NullWritable, BytesWritable> {

    @Override
    protected boolean isSplitable(JobContext context, Path file) {
        // Returning false for every file makes each split cover a whole file, which the reader
        // relies on when it reads getLength bytes from offset 0.
        return false;
    }

    @Override
    public RecordReader<NullWritable, BytesWritable> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException {
        return new WholeFileRecordReader();
    }

}
