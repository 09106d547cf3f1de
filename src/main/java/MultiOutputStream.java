/*
 * Copies each write, flush and close to every wrapped stream in array order, so one stream feeds
 * several sinks. If one stream throws, the loop stops and later streams miss that call.
 */
import java.io.IOException;
import java.io.OutputStream;

class MultiOutputStream extends OutputStream {
	OutputStream[] outputStreams;

	public MultiOutputStream(OutputStream... outputStreams) {
		this.outputStreams = outputStreams;
	}

	public void write(int b) throws IOException {
		for (OutputStream out : outputStreams) {
			out.write(b);
		}
	}

	public void write(byte[] b) throws IOException {
		for (OutputStream out : outputStreams) {
			out.write(b);
		}
	}

	public void write(byte[] b, int off, int len) throws IOException {
		for (OutputStream out : outputStreams) {
			out.write(b, off, len);
		}
	}

	public void flush() throws IOException {
		for (OutputStream out : outputStreams) {
			out.flush();
		}
	}

	public void close() throws IOException {
		for (OutputStream out : outputStreams) {
			out.close();
		}
	}
}
