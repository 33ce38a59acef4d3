/*
 * Supplies the output format for whole-file Text to BytesWritable pairs, building the record
 * writer for each task attempt directly from that task's context.
 */
package zenratro;

import java.io.IOException;

import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

class WholeFileOutputFormat extends FileOutputFormat<Text, BytesWritable> {

    @Override
    public RecordWriter<Text, BytesWritable> getRecordWriter(TaskAttemptContext job) throws IOException {
        return new WholeFileRecordWriter(job);
    }

}
