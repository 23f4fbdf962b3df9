package gbc.emulator;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

/**
 * The start, not a test: GBC launched as Android would, then each line of the file named by
 * -Dcalls plays the script's part: "name arg..." calls the JSConnect static method of that name
 * and argument count, else GBC's public method; "" is an empty string; "wait MS" waits longer.
 * Run: mvn -q test -Dtest=Start -Dcalls=FILE
 */
public class Start extends AppHarness {
	@Override
	public void startApp() throws Exception {
		ShadowLog.stream = System.out;
		super.startApp();
	}

	@Test
	public void run() throws Exception {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty())
				continue;
			if (words[0].equals("wait")) {
				settle(Long.parseLong(words[1]));
				continue;
			}
			Method method = find(JSConnect.class, words);
			if (method == null)
				method = find(GBC.class, words);
			if (method == null) {
				System.out.println("?? no call " + line);
				continue;
			}
			Object[] args = new Object[words.length - 1];
			for (int i = 0; i < args.length; i++) {
				String word = words[i + 1].equals("\"\"") ? "" : words[i + 1];
				Class<?> type = method.getParameterTypes()[i];
				args[i] = type == int.class ? (Object) Integer.parseInt(word)
						: type == boolean.class ? (Object) (word.equals("1") || Boolean.parseBoolean(word)) : word;
			}
			System.out.println(">> " + line);
			Object result = method.invoke(Modifier.isStatic(method.getModifiers()) ? null : gbc, args);
			if (method.getReturnType() != void.class)
				System.out.println("<< " + result);
			settle(300);
		}
	}

	private static Method find(Class<?> cls, String[] words) {
		for (Method m : cls.getMethods())
			if (m.getName().equals(words[0]) && m.getParameterCount() == words.length - 1)
				return m;
		return null;
	}
}
