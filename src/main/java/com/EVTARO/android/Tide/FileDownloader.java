/*
 * Downloads one URL on a background thread into a local file, computes a CRC32 of the received
 * bytes, and reports start, percent progress and the final checksum to an optional Handler. The
 * arguments are the URL at index 0, the target path at index 1 and a file number at index 3. File
 * numbers 4 and 5 are two halves of one file. Both measure progress against the combined size, and
 * number 5 writes from offset part1bytes so the halves land in the same file.
 */
package com.EVTARO.android.Tide;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.zip.CRC32;

public class FileDownloader extends AsyncTask<String, Integer, String> {
    /**
     * 15 * 1024 * 1024 = 15728640 bytes, which is also the offset where part 5 starts writing.
     */
    private final int part1bytes = 15 * 1024 * 1024;
    private final int part2bytes = 9584640;
    private Handler mHandler = null;
    private int fileNumber;


    public FileDownloader(Handler handler) {
        mHandler = handler;
    }

    @Override
    protected String doInBackground(String... sUrl) {
        int count;
        String result = "";
        long total = 0;
        boolean canceled = false;
        InputStream input = null;
        RandomAccessFile output = null;

        try {
            CRC32 crc = new CRC32();
            crc.reset();

            URL url = new URL(sUrl[0]);
            fileNumber = Integer.parseInt(sUrl[3]);
            if (mHandler != null) {
                // The codes are 901 start with the file number in arg1, 902 progress percent in
                // arg1, and 903 done with the result in obj.
                Message msg = mHandler.obtainMessage();
                msg.what = Global.MSG.MSG_DOWNLOAD_PRE_EXECUTE;
                msg.arg1 = fileNumber;
                mHandler.sendMessage(msg);
            }
            
            URLConnection connection = url.openConnection();
            connection.connect();
            int fileLength = connection.getContentLength();
            if (fileNumber == 4 || fileNumber == 5) { // combined size of both parts
            	fileLength = part1bytes + part2bytes;
            }

            // The bytes are read from a fresh stream on the URL; the earlier connection only
            // supplies the length.
            input = new BufferedInputStream(url.openStream());
            // Opening in "rw" mode does not truncate an existing file, which lets part 5 fill the
            // second half of a file that already holds part 1.
            output = new RandomAccessFile(sUrl[1], "rw");

            byte data[] = new byte[1024];
            
            // Starting total at part1bytes makes part 5's progress continue from where part 4
            // ended. Its first report is 15728640 * 100 / 25313280 = 62 percent, while part 4
            // after 1 MiB reports 4 percent.
            if (fileNumber == 5) { // start download from middle
            	total = part1bytes;
            	output.seek(part1bytes);
            }
            while ((count = input.read(data)) != -1) {
                // The checksum covers only the bytes of this download, not any part already in the
                // file.
                crc.update(data, 0, count);
                total += count;
                // The long product keeps total*100 from overflowing int. Without a known length
                // no progress is reported.
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
				// Cancellation is checked after each chunk is written, so the chunk in hand is
				// kept, and a canceled run returns null.
				if (isCancelled()) {
					canceled = true;
					break;
				}
            }
            output.close();
            input.close();

			if (!canceled)
				result = Long.toString(crc.getValue());
			else
				result = null;
        } catch (Exception e) {
            // Any failure is logged, and the initial empty result is returned and passed on to the
            // handler unchanged.
            Log.i("FileDownloader", e.toString());
        } finally {
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (IOException e) { }
        }
        return result;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);

        if (mHandler != null) {
	        Message msg = mHandler.obtainMessage();
	        msg.what = Global.MSG.MSG_DOWNLOAD_PROGRESS;
	        msg.arg1 = progress[0];
	        mHandler.sendMessage(msg);
        }
    }

    @Override
    protected void onPostExecute(final String result) {
        super.onPostExecute(result);

        if (mHandler != null) {
	        Message msg = mHandler.obtainMessage();
	        msg.what = Global.MSG.MSG_DOWNLOAD_POST_EXECUTE;
	        msg.arg1 = fileNumber;
	        msg.obj = result;
	        mHandler.sendMessage(msg);
        }
    }
}
