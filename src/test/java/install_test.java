/*
 * Drives the installer end to end through window_helper.install and checks the result on disk, in
 * the log and on the progress bar. One test starts a local site server and waits for its port
 * before installing, one installs with -local, and one runs with no server so that the download
 * fails.
 */
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import javax.swing.JProgressBar;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Installs the stand-in packages of stubs/, which the build packs into target/site, the
 * working folder of the tests; the test JVM finds the stand-in site through stubs/hosts.
 */
public class install_test
{
    /**
     * The inst folder itself is not created, so the installer gets a path whose last part does not
     * exist yet.
     */
    static File new_dest() throws Exception
    {
        return new File(Files.createTempDirectory("dest").toFile(),"inst");
    }

    static void assert_installed(String[] args) throws Exception
    {
        File dest=new_dest();
        rcs_install f=window_helper.install(args,dest.getPath());
        String log=window_helper.log(f);
        JProgressBar pb=(JProgressBar)window_helper.get(f,"pb");
        assertTrue(new File(dest,"bin/RCS").canExecute());
        assertTrue(new File(dest,"bin/mkatoms").canExecute());
        // The log must end with the installed RCS path, indented three spaces, then the dashed
        // closing line.
        assertTrue(log,log.endsWith("   " + dest.getAbsolutePath() + "/bin/RCS\n"
                                    + "---------------------------------------------\n"));
        assertEquals(pb.getMaximum(),pb.getValue());
    }

    @Test
    public void installs_both_packages_from_the_site() throws Exception
    {
        Process site=new ProcessBuilder("bash",System.getProperty("basedir") + "/stubs/site.sh","serve")
            .inheritIO()
            .start();
        try
        {
            // Polls port 80 every 100 ms; the assertion fails once the server process has exited
            // or after 100 tries, about ten seconds.
            for (int i=0; ; i++)
            {
                try
                {
                    new Socket("127.0.0.1",80).close();
                    break;
                }
                catch (Exception e)
                {
                    assertTrue("the stand-in site serves on 127.0.0.1:80",site.isAlive() && i < 100);
                    Thread.sleep(100);
                }
            }
            assert_installed(new String[0]);
        }
        finally
        {
            // Stopping and awaiting the server frees port 80, which the failed-download test needs
            // to find closed.
            site.destroy();
            site.waitFor();
        }
    }

    @Test
    public void installs_both_packages_from_DW_with_local() throws Exception
    {
        assert_installed(new String[]{"-local"});
    }

    @Test
    public void a_failed_download_stops_the_later_steps() throws Exception
    {
        File dest=new_dest();
        rcs_install f=window_helper.install(new String[0],dest.getPath());
        String log=window_helper.log(f);
        assertTrue(log,log.contains("java.net.ConnectException"));
        assertFalse(log,log.contains("Unpacking"));
        // The bar stays at 2, one past the value a failed path check leaves, so no later step
        // advanced it.
        assertEquals(2,((JProgressBar)window_helper.get(f,"pb")).getValue());
        assertFalse(new File(dest,"bin").exists());
        window_helper.assertEnabled(f);
    }
}
