/*
 * Checks settings lookup in the SumConfig singleton, the parsing of entry files by SumUtil, the
 * copying of a class file into a project folder, and FastStack order. The settings test expects
 * the singleton to be loaded from a configuration whose SE_CLASSPATH lies under the sum.test.dir
 * system property. The other tests build their own inputs in a JUnit temporary folder.
 */
package sum.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.EmptyStackException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilRulesTest {

	@Test
	void settingsKeepTheFirstKeyAndExpandPercentNames() {
		SumConfig config = SumConfig.getInstance();
		assertEquals("1", config.getCommonSetting("AGENT_START_OPTION"));
		assertEquals(System.getProperty("sum.test.dir") + "/projects", config.getCommonSetting("SE_CLASSPATH"));
		assertEquals("127.0.0.1", config.getServerSetting("HOST"));
		// A server key with no value comes back as an empty string, not null.
		assertEquals("", config.getServerSetting("PORT"));
	}

	@Test
	void entryFilesGiveTheEnabledNamesInOrder(@TempDir Path dir) throws Exception {
		// Entries are separated by ';' and end in a flag, and only entries flagged 1 are kept, in
		// file order: a.B and e.F.
		Files.writeString(dir.resolve(".proj_dns"), "a.B,1;c.D,0;e.F,1\n");
		Files.writeString(dir.resolve(".method_dns"), "m()V,a/B,0;n(Ljava/lang/String;)V,a/B,1");
		Files.writeString(dir.resolve(".proj_filter_in"), "a.B,1;broken");
		Files.writeString(dir.resolve(".off"), "a.B,0");
		String d = dir.toString();
		assertEquals(Arrays.asList("a.B", "e.F"), SumUtil.readEnabledEntries(d, ".proj_dns"));
		// Here each name itself contains a comma, so only the last field is the flag, and the kept
		// entry is "n(Ljava/lang/String;)V,a/B".
		assertEquals(Arrays.asList("n(Ljava/lang/String;)V,a/B"), SumUtil.readEnabledEntriesAlt(d, ".method_dns"));
		assertNull(SumUtil.readEnabledEntries(d, ".proj_filter_in"), "an entry without its flag drops the whole file");
		// A file with every entry disabled gives null, not an empty list.
		assertNull(SumUtil.readEnabledEntries(d, ".off"));
		assertNull(SumUtil.readEnabledEntries(d, "missing" + File.separator + "x"));
	}

	@Test
	void aClassIsCopiedFromAClassFolderIntoItsPackageFolder(@TempDir Path dir) throws Exception {
		Path classes = Files.createDirectories(dir.resolve("classes/app"));
		Files.write(classes.resolve("Dead.class"), new byte[] { 1, 2, 3 });
		String dst = dir.resolve("project").toString();
		// The fifth argument is the class folder, and the copy lands under dst in the app package
		// folder.
		assertTrue(SumUtil.extractClass(dst, "app.Dead", null, null, dir.resolve("classes").toString(), null, false));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(Path.of(dst, "app", "Dead.class")));
	}

	@Test
	void fastStackPopsTheLastPushedAndThrowsWhenEmpty() {
		FastStack<String> stack = new FastStack<>();
		stack.push("bottom");
		stack.push("top");
		// get indexes from the bottom of the stack, so index 0 is the first pushed.
		assertEquals("bottom", stack.get(0));
		assertEquals("top", stack.peek());
		assertEquals("top", stack.pop());
		assertEquals("bottom", stack.pop());
		assertTrue(stack.empty());
		assertThrows(EmptyStackException.class, stack::pop);
		assertThrows(EmptyStackException.class, stack::peek);
	}
}
