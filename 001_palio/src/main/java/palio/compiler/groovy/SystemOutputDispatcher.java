package palio.compiler.groovy;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import palio.Instance;

/**
 * Wbudowany przechwytywacz standardowego wyjścia
 */
public class SystemOutputDispatcher extends FilterOutputStream {
	public SystemOutputDispatcher() {
		super(System.out);
		System.setOut(new PrintStream(this));
	}

	private final ThreadLocal<Integer> redirect = new ThreadLocal<Integer>();

	/**
	 * Metoda powoduje, że od tego momentu wywołania <code>write</code> w tym wątku przechwytują System.out i wprowadzają
	 * dane do writera bieżącej instancji - działa w parze z <code>stopRedirection</code>
	 */
	public void startRedirection() {
		Integer counter = redirect.get();
		redirect.set(counter != null ? counter + 1 : 1);
	}

	/**
	 * Metoda wycofuje działanie <code>startRedirection</code>
	 */
	public void stopRedirection() {
		redirect.set(redirect.get() - 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException{
		Integer counter = redirect.get();
		if (counter != null && counter > 0)
			Instance.getCurrent().getWriter().write(new String(b, off, len));
		else
			out.write(b, off, len);
	}

	@Override
	public void write(int b) throws IOException {
		Integer counter = redirect.get();
		if (counter != null && counter > 0)
			Instance.getCurrent().getWriter().write((char) b);
		else
			out.write(b);
	}
}
