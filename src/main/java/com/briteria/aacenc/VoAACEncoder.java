/*
 * Records mono 16-bit PCM from the microphone on a background thread, passes each buffer to the
 * native AAC encoder and appends the encoded bytes to one output file. start4 sets the recording
 * flag and starts run; stop clears the flag, and run then finishes the current buffer, releases
 * the recorder, notifies the completion listener and closes the stream. Each buffer that reads
 * data also updates a loudness level and sends a 64-sample slice to the waveform listener. Once
 * the sample-rate search has run, every exit from run calls the native unInit, whether or not
 * recording started.
 */
package com.briteria.aacenc;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class VoAACEncoder implements Runnable {
	/**
	 * Candidate rates, tried in order; the array is static, so setSampleRate changes the first
	 * candidate for every instance.
	 */
	private static int[] SAMPLE_RATES = {16000,44100, 22050, 11025, 8000, 4000};

	static {
		// Loaded when the class initializes, so the native methods are bound before any instance
		// is created.
		System.loadLibrary("VoAACEncoder");
	}

	/**
	 * @param INDataBuffer       : PCM外部缓存，传进的数据
	 */
	public native byte[] encode(byte[] INDataBuffer);

	/**
	 * @param sampleRate   : 采样率
	 * @param bitRate      : 编码比特率
	 * @param channel      : 编码声道数
	 */
	public native int init(int sampleRate, int bitRate, short channel,
	                       short bitsPerSample);

	public native int unInit();

	private AudioRecord recorder;
	private volatile boolean recording = false;
	private File outputFile;
	private FileOutputStream outputStream;
	private RecordCompleteListener completeListener;
	private WaveFormListener waveFormListener;
	private double minLevel = 0;
	private double level = 0;

	/**
	 * If the file cannot be opened the error is only printed; outputStream stays null and run
	 * returns at once without recording.
	 */
	public VoAACEncoder(File outputFile) {
		try {
			this.outputFile = outputFile;
			outputStream = new FileOutputStream(this.outputFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	public VoAACEncoder setSampleRate(int sampleRate) {
		SAMPLE_RATES[0] = sampleRate;
		return this;
	}

	public void stop() {
		recording = false;
	}

	@Override
	public void run() {
		int bufferSizeInBytes = 2048;
		byte[] buf = new byte[bufferSizeInBytes];
		int amountRead = 0;

		if (outputStream == null) {
			recording = false;
			return;
		}

		// Try each sample rate in turn until recording can be started
		for (int i = 0; i < SAMPLE_RATES.length; i++) {
			try {
				// The encoder is set up for this rate, with bit rate 44100 and one channel, before
				// the recorder is tried; a failed attempt calls init again for the next rate.
				init(SAMPLE_RATES[i], 44100, (short) 1, (short) 1);
				int minBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATES[i], AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT);
				// The recorder's internal buffer is at least one read's worth of 2048 bytes; e.g.
				// a minimum of 1280 becomes 2048, while 3584 is kept.
				int recordBufferSize = minBufferSize < 2048 ? 2048 : minBufferSize;
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATES[i], AudioFormat.CHANNEL_CONFIGURATION_MONO, AudioFormat.ENCODING_PCM_16BIT, recordBufferSize);
				recorder.startRecording();
				// The first rate whose recorder is built and started without throwing is kept.
				break;
			} catch (Exception e) {
				e.printStackTrace();
				if (recorder != null) {
					recorder.release();
					recorder = null;
				}
			}
		}

		if (recorder == null) {
			// No sample rate could be started, so nothing is recorded.
			recording = false;
			try {
				outputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			unInit();
			outputFile.delete();
			return;
		}

		// Runs only while recording is true, so run has to be started through start4; stop ends
		// the loop after the current read and encode.
		while (recording) {

			amountRead = recorder.read(buf, 0, bufferSizeInBytes);
			byte[] ret = encode(buf);

			// Encoded output is written only when the read returned bytes.
			if (amountRead > 0) {
				try {
					outputStream.write(ret);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (amountRead > 0) {
				measureLevel(buf);

				// With the 2048-byte buffer, start is 896, so bytes 896 to 1023 (64 samples) are
				// sent.
				int start = buf.length / 2 - 128;
				dispatchWaveForm(Arrays.copyOfRange(buf, start, start + 128));
			}
		}

		// release and finalize audioRecord
		recorder.stop();
		recorder.release();
		recorder = null;

		try {

			// The listener is called before the stream is closed.
			if (completeListener != null) {
				completeListener.completeRecord(outputFile);
			}
			if (waveFormListener != null) {
				waveFormListener = null;
			}

			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			unInit();
		}
	}

	/**
	 * Sums the magnitude of each little-endian 16-bit sample, mapping values of 32768 and up to
	 * 65535 minus the value, then applies 10*log10; the +1 keeps silence at 0. Example: 1024
	 * samples of magnitude 396 give sum 405504, /2048 = 198, /2 = 99, +1 = 100, level 20. minLevel
	 * keeps the lowest level seen, starting from the first call.
	 */
	private void measureLevel(byte[] data) {

		double sum = 0;
		for (int i = 0; i < data.length; i += 2) {

			int level = ((data[i] & 0xFF) + ((data[i + 1] & 0xFF) << 8));
			if (level >= 32768) {
				level = 65535 - level;
			}
			sum += Math.abs(level);
		}

		this.level = 10 * Math.log10((sum / data.length) / 2 + 1);
		if (minLevel == 0 || minLevel > this.level) {
			minLevel = level;
		}
	}

	public void start4() {

		recording = true;
		new Thread(this).start();
	}

	public void setCompleteListener(RecordCompleteListener listener) {
		this.completeListener = listener;
	}

	public void setWaveFormListener(WaveFormListener listener) {
		this.waveFormListener = listener;
	}

	/**
	 * Turns each byte pair into a magnitude as measureLevel does and subtracts minLevel, so the
	 * listener gets values relative to the quietest level measured; 128 bytes give 64 ints.
	 */
	private void dispatchWaveForm(byte[] data) {

		int[] intArray = new int[data.length / 2];
		int count = 0;
		for (int i = 0; i < data.length; i += 2) {

			int level = ((data[i] & 0xFF) + ((data[i + 1] & 0xFF) << 8));
			if (level >= 32768) {
				level = 65535 - level;
			}
			intArray[count++] = (int) (Math.abs(level) - minLevel);
		}
		if (this.waveFormListener != null) {
			this.waveFormListener.onWaveFormDataCaptured(intArray);
		}
	}

	public interface WaveFormListener {
		void onWaveFormDataCaptured(int[] data);
	}

	public interface RecordCompleteListener {
		void completeRecord(File recordFile);
	}
}
