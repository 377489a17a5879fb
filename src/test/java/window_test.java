/*
 * Checks the installer window by itself: its title, default path and first log line after start,
 * an early stop when the target is not a folder, and Quit run in a separate JVM so that its exit
 * and clean-up can be seen.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStreamReader;
import java.nio.file.Files;

import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class window_test
{
    @Test
    public void start_shows_the_window_with_the_default_path() throws Exception
    {
        rcs_install f=window_helper.start(new String[0]);
        String title=rcs_install.NAME + " " + rcs_install.VERSION;
        assertTrue(f.isVisible());
        assertEquals(title,f.getTitle());
        assertEquals("/usr/local/",((JTextField)window_helper.get(f,"txpath")).getText());
        assertTrue(window_helper.log(f).startsWith(title + "\n"));
    }

    @Test
    public void a_path_that_is_no_folder_stops_after_the_first_step() throws Exception
    {
        File plain=File.createTempFile("plain",null);
        plain.deleteOnExit();
        // A regular file and the empty string must both fail the folder check, each in a fresh
        // window.
        String[] paths={plain.getPath(),""};
        for (int i=0; i < paths.length; i++)
        {
            rcs_install f=window_helper.install(new String[0],paths[i]);
            String log=window_helper.log(f);
            JProgressBar pb=(JProgressBar)window_helper.get(f,"pb");
            assertTrue(log,log.contains("is not a directory"));
            assertFalse(log,log.contains("Downloading"));
            // The bar stays at 1 of its 10 steps and temp_dir stays empty, so nothing after the
            // path check ran.
            assertEquals(1,pb.getValue());
            assertEquals(10,pb.getMaximum());
            assertEquals(0,((File)window_helper.get(f,"temp_dir")).list().length);
            window_helper.assertEnabled(f);
        }
    }

    @Test
    public void quit_removes_the_temporary_folder_and_exits() throws Exception
    {
        File tmp=Files.createTempDirectory("quit").toFile();
        FilenameFilter temp_dirs=(dir,name) -> name.startsWith("ri_dir");
        // The child JVM gets a fresh java.io.tmpdir so only the temporary folders of this run are
        // counted; its stderr goes to this test's output while stdout is read below.
        Process p=new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                                     "-Djava.io.tmpdir=" + tmp,
                                     "-cp",System.getProperty("java.class.path"),
                                     "window_helper")
            .redirectError(ProcessBuilder.Redirect.INHERIT)
            .start();
        BufferedReader out=new BufferedReader(new InputStreamReader(p.getInputStream()));
        assertEquals("started",out.readLine());
        // Waiting for "started" ensures the window exists before counting, and exactly one ri_dir
        // folder must be present.
        assertEquals(1,tmp.list(temp_dirs).length);

        // The newline ends readLine in window_helper.main, which then clicks Quit; exit code 0 and
        // no ri_dir folder left show the clean-up ran.
        p.getOutputStream().write('\n');
        p.getOutputStream().flush();
        assertEquals(0,p.waitFor());
        assertEquals(0,tmp.list(temp_dirs).length);
    }
}
