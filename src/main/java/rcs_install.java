/*
 * Swing window that installs two source packages into a chosen prefix. Each package is downloaded,
 * or copied from a local DW directory, then unpacked, configured and built there. After the user
 * confirms, the Install button disables the controls and starts a thread that runs run(). run()
 * gets an ordered list of install_task steps from fillTasks and runs them one by one, moving a
 * progress bar after each step, until one sets _abortTasks. Shell commands go through exec, which
 * by default calls a generated temporary script. The script changes directory, puts dest/bin first
 * on PATH and redirects output into two temporary files, which are shown in the log on failure or
 * when verbose is set. The temporary directory created in the constructor is removed by terminate,
 * on Quit or when the window is closed.
 */
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The main installation wizard for RCS
 */
class rcs_install extends JFrame
    implements ActionListener, WindowListener, Runnable
{
    /**
     * Install prefix typed by the user; the first task reads it into dest each time an
     * installation starts.
     */
    private JTextField txpath;
    private JTextArea txlog;
    private JButton btinstall, br, btquit;
    private JProgressBar pb;
    /**
     * When true, getFile copies archives from DW/ under the working directory instead of opening
     * the URL; main sets it for the "-local" argument.
     */
    private boolean local_download;
    /**
     * stdout and stderr receive the redirected output of each script-run command, and each run
     * overwrites them; temp_dir holds the downloads and the unpacked trees.
     */
    private File stdout, stderr, temp_dir, script;
    /**
     * SCRIPT stays empty until writeScript has returned; writeScript's own chmod runs with
     * useScript false, so it never needs SCRIPT.
     */
    private String stdoutfile, stderrfile, TEMP_DIR, SCRIPT;

    static final String VERSION="v1.1";
    /**
     * Used in the window title and in the log banner.
     */
    static final String NAME="RCS/USA-Advisor Installer";
    static final String DATE="08/01/02";
    static final String DEFAULT_PATH="/usr/local/";          // default installation dir
    /**
     * Appended to dest to give the directory that exec prepends to PATH and the location shown in
     * the final message.
     */
    static final String BIN_DIR="bin/";                      // names of the directories
    
    static final String WEB_SITE="http://downloads.example";
    static final String RCS_DIR="";
    /**
     * gunzip removes the .gz suffix, so unpacking this file leaves RCS_ARCH in the temporary
     * directory.
     */
    static final String RCS_FILE="RCS-latest.tar.gz";     // files to download
    static final String RCS_ARCH="RCS-latest.tar";        // files downloaded
    /**
     * Directory that the RCS archive must unpack into, since configure and make are run there.
     */
    static final String RCS_DIST="RCS";                   // distribution name
    static final String MKATOMS_DIR="/mkatoms/Source";
    /**
     * gunzip turns the .tgz suffix into .tar, giving MKATOMS_ARCH.
     */
    static final String MKATOMS_FILE="mkatoms-latest.tgz";// files to download
    static final String MKATOMS_ARCH="mkatoms-latest.tar";// files downloaded
    /**
     * The versioned mkatoms-* directory is renamed to this name after unpacking, so later steps
     * can address it without knowing the version.
     */
    static final String MKATOMS_DIST="MKAtoms";           // distribution name

    /**
     * Default mode downloads the archives from WEB_SITE.
     */
    rcs_install()
    {
        this(false);
    }

    rcs_install(boolean local_download)
    {
        super(NAME + " " + VERSION);
        this.local_download = local_download;

        SCRIPT="";
        // Create temporary files used in the installation
        try
        {
            // Not marked deleteOnExit, so only deleteRecursive removes it, either at the start of
            // the first task (its contents only) or in terminate.
            temp_dir=Files.createTempDirectory("ri_dir").toFile();
            TEMP_DIR=temp_dir.getAbsolutePath();
            
            stdout=File.createTempFile("ri_out",null);
            // The three temporary files are removed by the JVM at exit, while the directory is
            // removed explicitly.
            stdout.deleteOnExit();
            stdoutfile=stdout.getAbsolutePath();
            
            stderr=File.createTempFile("ri_err",null);
            stderr.deleteOnExit();
            stderrfile=stderr.getAbsolutePath();
            
            script=File.createTempFile("ri_script",".sh");
            script.deleteOnExit();
            // Any failure here, including a failing chmod, leads to the abort below.
            writeScript(script);
            SCRIPT=script.getAbsolutePath();
        }
        catch (Exception e)
        {
            System.out.println("Unable to create temporary files. Aborting.");
            // Exits with status 1 after removing the temporary directory; the GUI is never built.
            deleteRecursive(temp_dir);
            System.exit(1);
        }

        // Initialize the GUI
        Container c=getContentPane();
        c.setLayout(new BorderLayout());

        JPanel py;
        // Path field and buttons form the top row, the scrolling log fills the centre, and the
        // progress bar sits at the bottom.
        c.add("North",py=new JPanel(new FlowLayout()));
        py.add(new JLabel("Install path:"));
        txpath=new JTextField(DEFAULT_PATH,30);
        py.add(txpath);
        btinstall=new JButton("Install");
        py.add(btinstall);
        btinstall.addActionListener(this);
        btquit=new JButton("Quit");
        py.add(btquit);
        btquit.addActionListener(this);

        txlog=new JTextArea();
        txlog.setRows(20);
        JScrollPane jsp=new JScrollPane(txlog);
        c.add("Center",jsp);

        pb=new JProgressBar();
        pb.setBorderPainted(true);
        pb.setStringPainted(true);
        c.add("South",pb);

        // Hidden until run() sets its range and shows it.
        pb.setVisible(false);

        // Closing the window reaches terminate through windowClosed.
        addWindowListener(this);
        pack();
        clearLog();
        setVisible(true);
    }

    /**
     * This method writes a script file which is used to execut commands
     * from the installation program.
     * @param file the file where to write the script
     */
    void writeScript(File file) throws Exception, IOException
    {
        // The script takes four leading arguments, shifts each away, and then runs the rest as the
        // command.
        PrintWriter out=new PrintWriter(new FileWriter(file));
        out.println("#! /bin/sh");
        out.println("#");
        out.println("# Usage: "+file.getAbsolutePath()+" <dir> <stdout file> <stderr file> <path addition> <cmdline>");
        out.println("#");
        out.println("");
        out.println("DIR=`pwd`");
        out.println("");
        out.println("newdir=$1");
        out.println("shift");
        out.println("stdout=$1");
        out.println("shift");
        out.println("stderr=$1");
        out.println("shift");
        // The fourth argument is put before the existing PATH, so programs just installed into the
        // prefix take precedence.
        out.println("PATH=$1:$PATH");
        out.println("export PATH");
        out.println("shift");
        out.println("");
        out.println("cd $newdir");
        // Unquoted $* is word-split and glob-expanded by the shell inside the new directory; exec
        // replaces the shell, so the script's exit code is the command's.
        out.println("exec $* >$stdout 2>$stderr");
        out.close();

        // Runs directly rather than through the script, since SCRIPT is not yet set, and throws if
        // chmod exits non-zero.
        exec("chmod a+rx "+file.getAbsolutePath(),".",false,false);
    }

    /**
     * This method deletes the contents of a directory.
     * @param file a file
     * @param delete_topmost if true also the file "file" is deleted
     */
    void deleteRecursive(File file, boolean delete_topmost)
    {
        // Children are removed depth first, so each directory is already empty when it is deleted
        // itself.
        if (file.isDirectory())
        {
            File[] list=file.listFiles();
            for (int i=0; i < list.length; i++)
            {
                deleteRecursive(list[i],true);
            }
        }

        // Passing false empties a directory but keeps it, which the first task uses to reset
        // temp_dir between attempts.
        if (delete_topmost)
        {
            file.delete();
        }
    }

    /**
     * This method deletes a file, or a directory together with its contents.
     * @param file a file
     */
    void deleteRecursive(File file)
    {
        deleteRecursive(file,true);
    }

    public void clearLog()
    {
        // setText replaces everything logged before, so each new installation starts with a fresh
        // log.
        txlog.setText(NAME + " " + VERSION + "\n");
        txlog.append("==============\n");
        txlog.append("  Author: Jane Doe (jane.doe@example.com)\n");
        txlog.append("  Date: " + DATE + "\n");
        txlog.append("==============\n\n");
        txlog.append("Please select the path where you want the files to be installed\n");
        txlog.append("and click Install.\n\n");
        txlog.append("IMPORTANT: if you wish to install to the default path /usr/local,\n");
        txlog.append("make sure to run this installer as 'root'\n\n");
    }

    public void println(String s)
    {
        txlog.append(s + "\n");
        // Moving the caret to the end keeps the scroll pane showing the newest line.
        txlog.setCaretPosition(txlog.getText().length());
    }

    public void taskDone()
    {
        // One step per task; run() sets the maximum to the number of tasks.
        pb.setValue(pb.getValue()+1);
    }

    /**
     * Returns the whole content of a command output file, or an empty string
     * if it cannot be read.
     * It is called in the exec() routine to show the output of a command.
     */
    String readOutputFile(String file)
    {
        // Lines are joined with \n; on an IOException the lines read so far are returned, which is
        // empty if the file could not be opened.
        String s="";
        try {
            BufferedReader in=new BufferedReader(new FileReader(file));
            String tmp;
            while ( (tmp=in.readLine()) != null )
                s=s + tmp + "\n";
            in.close();
        } 
        catch (IOException e) {}
        return s;
    }

    /**
     * This method executes a command and displays its output.
     * It should always be used instead of Runtime.exec() because of the feedback provided to the user.
     * It is also extremely handy for checking in detail the correct functioning of the installation.
     * @param cmd The command to be executed
     * @param from_dir The directory in which the command is run when useScript is true
     * @param verbose If set to true, the stdout is output even if no error is encountered during the execution
     * @param useScript The installation scripts are commands started through the script "script"; in this case
     *       useScript must be true. If running other commands useScript must be false.
     * @return False; errors are reported by throwing an exception.
     * @exception Exception It is always thrown in case of error.
     */
    private boolean exec(String cmd, String from_dir, boolean verbose, boolean useScript)
        throws Exception
    {
        Process p;
        try
        {
            // The wait cursor is reset on both the failure path and the normal path below.
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            if (useScript)
            {
                String s;
                // dest is null until the first task has run, and then /bin is passed as the PATH
                // addition; with dest "/usr/local/" the addition is "/usr/local/bin/".
                if (dest != null)
                    s=dest.getAbsolutePath()+"/"+BIN_DIR;
                else
                    s="/bin";
                // Runtime.exec(String) splits this line on whitespace, so from_dir, the two output
                // paths and the bin path must contain no spaces for the script's positional
                // arguments to line up.
                p=Runtime.getRuntime().exec(SCRIPT + " " + from_dir + " " + stdoutfile + " " + stderrfile + " " + s + " " + cmd);
            }
            else p=Runtime.getRuntime().exec(cmd);
            // Blocks the calling thread until the command ends, which is the worker thread during
            // an installation.
            p.waitFor();
            
        } catch (Exception e)
        {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            println("Error while trying to execute \"" + cmd + "\".\n" + e);
            println("Error while trying to execute \"" + cmd + "\".\n" + e);
            // A failure to start or wait is logged and rethrown, so callers handle it the same way
            // as a non-zero exit.
            throw e;
        }

        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        boolean error=false;
        int code;
        String s;
        // Only the exit code decides success; output on stderr alone does not count as an error.
        if ((code = p.exitValue()) != 0)
        {
            error = true;
            s = "Error number " + code + " while executing \"" + cmd + "\"";
        }
        else {
            error = false;
            s = "Successful execution of \"" + cmd + "\"";
        }
        
        if (error || verbose)
        {
            // Shows both captured files in full, under their headings.
            println(s + "\n\nStdout:\n-------\n" + readOutputFile(stdoutfile) + "\nStderr:\n-------\n" + readOutputFile(stderrfile));
        }
        
        // Thrown without a message because the details are already in the log; the install tasks
        // catch it and abort.
        if (error) throw new Exception();
        
        return error;
    }

    /**
     * The shorter overloads all end here with useScript true; exec(cmd) uses "." and non-verbose,
     * and exec_verbose always shows output.
     */
    private boolean exec(String cmd, String from_dir, boolean verbose)
        throws Exception
    {
        return exec(cmd,from_dir,verbose,true);
    }

    private boolean exec(String cmd) throws Exception 
        { return exec(cmd,"."); }

    private boolean exec(String cmd, String from_dir) throws Exception 
        { return exec(cmd,from_dir,false); }

    private boolean exec_verbose(String cmd) throws Exception 
        { return exec(cmd,".",true); }

    private boolean exec_verbose(String cmd, String from_dir) throws Exception 
        { return exec(cmd,from_dir,true); }

    /**
     * Downloads the file from the Internet and saves it to the disk
     * (or copies it from the local DW directory when local_download is set)
     * @param site The remote server
     * @param directory The directory of "site" from which to download the file
     * @param fname The file name
     * @param saveto The directory where to save the file locally
     */
    void getFile(String site, String directory, String fname, String saveto)
        throws MalformedURLException, IOException, Exception
    {
        try
        {
            // The URL is built in both modes, so a malformed address raises MalformedURLException
            // even when copying locally.
            URL url=new URL(site+"/"+directory+"/"+fname);
            if (local_download)
            {
                // Runs through the script with from_dir ".", so DW/ resolves against the
                // installer's working directory.
                exec("cp DW/"+fname+" " + saveto);
            }
            else
            {
                // try-with-resources closes both streams, even when a read or write fails.
                try (InputStream is=url.openStream();
                     FileOutputStream os=new FileOutputStream(saveto+"/"+fname))
                {
                    byte[] buffer=new byte[1024];
                    // Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
                    int l=is.read(buffer);
                    while (l != -1)
                    {
                        os.write(buffer,0,l);
                        l=is.read(buffer);
                    }
                }
            }
        }
        catch (MalformedURLException e)
        {
            println(e.toString());
            throw e;
        }
        catch (IOException e)
        {
            println(e.toString());
            throw e;
        }
        catch (Exception e)
        {
            println(e.toString());
            throw e;
        }
    }

    /**
     * Disabled while tasks run and enabled again by run() at the end, or by the first task when
     * the path is not a directory.
     */
    void setEnabledAll(boolean what)
    {
        btinstall.setEnabled(what);
        btquit.setEnabled(what);
        txpath.setEnabled(what);
    }
    
    public String getPath(String dir, String fname)
    {
        // For example, dir "/tmp/ri_dir123" and fname "RCS" give "/tmp/ri_dir123/RCS".
        return (new File(dir,fname)).getPath();
    }

    /**
     * Set by the first task and read by later tasks and by exec when building the PATH addition.
     */
    File dest;

    /**
     * Reset by run() before the loop and checked before each task, so an abort skips all remaining
     * tasks.
     */
    boolean _abortTasks;

    public void abortTasks()
    {
        _abortTasks=true;
    }

    /**
     * Order is fixed: prepare the prefix, download both archives, unpack both, configure and
     * install MKAtoms, configure and install RCS, then print the result. RCS is built after
     * MKAtoms is installed into the same prefix, whose bin directory is on PATH.
     */
    public void fillTasks(Vector tasks)
    {
        tasks.addElement(new install_task(){
                public void run()
                {
                    // Empties the contents left by an earlier attempt, so gunzip and tar do not
                    // meet old files.
                    deleteRecursive(temp_dir,false);
                    dest = new File(txpath.getText());
                    clearLog();
                    if (!dest.exists())
                    {
                        println("Creating directory " + dest.getAbsolutePath()); 
                        // The result of mkdirs is not read here; a failed creation is caught by
                        // the isDirectory check below.
                        dest.mkdirs();
                    }
                    if (! dest.isDirectory())
                    {
                        println("Error: " + dest.getPath() + " is not a directory.");
                        setEnabledAll(true);
                        // This task still counts on the progress bar, because run() calls taskDone
                        // after each run.
                        abortTasks();
                    }
                }
            }
                           );

        tasks.addElement(new install_task(){
                public void run()
                {
                    try
                    {
                        // The error itself is already logged by getFile or exec, so each catch
                        // below only aborts.
                        println("Starting installation for directory "+dest.getAbsolutePath()+"...");
                        println("Downloading " + RCS_FILE + "...");
                        getFile(WEB_SITE,RCS_DIR,RCS_FILE,TEMP_DIR);
                        println(RCS_FILE + " downloaded."); println("");
                    }
                    catch (Exception e)
                    {   
                        abortTasks();
                    }
                }
            }
                           );
        
        tasks.addElement(new install_task(){
                public void run()
                {
                    try
                    {
                        println("Downloading " + MKATOMS_FILE + "...");
                        getFile(WEB_SITE,MKATOMS_DIR,MKATOMS_FILE,TEMP_DIR);
                        println(MKATOMS_FILE + " downloaded."); println("");
                    }
                    catch (Exception e)
                    {   
                        abortTasks();
                    }
                }
            }
                           );
        
        tasks.addElement(new install_task(){
                public void run()
                {
                    try
                    {
                        println("Unpacking " + RCS_FILE + "...");
                        // Both commands run with TEMP_DIR as the working directory, so tar
                        // extracts the RCS tree there.
                        exec("gunzip "+getPath(TEMP_DIR,RCS_FILE),TEMP_DIR);
                        exec("tar -xf "+getPath(TEMP_DIR,RCS_ARCH),TEMP_DIR);
                        println(RCS_FILE + " unpacked."); println("");
                    }
                    catch (Exception e)
                    {   
                        abortTasks();
                    }
                }
            }
                           );

        tasks.addElement(new install_task(){
                public void run()
                {
                    try
                    {
                        println("Unpacking " +MKATOMS_FILE + "...");
                        exec("gunzip "+getPath(TEMP_DIR,MKATOMS_FILE),TEMP_DIR);
                        exec("tar -xf "+getPath(TEMP_DIR,MKATOMS_ARCH),TEMP_DIR);
                        // Removes the intermediate tar of MKAtoms; the RCS tar stays in TEMP_DIR.
                        exec("rm "+getPath(TEMP_DIR,MKATOMS_ARCH),TEMP_DIR);
                        // The glob is expanded by the script's unquoted $* inside TEMP_DIR, which
                        // renames the versioned directory to MKATOMS_DIST.
                        exec("mv mkatoms-*/ "+getPath(TEMP_DIR,MKATOMS_DIST),TEMP_DIR);
                        println(MKATOMS_FILE + " unpacked."); println("");
                    }
                    catch (Exception e)
                    {   
                        abortTasks();
                    }
                }
            }
                           );

        tasks.addElement(new install_task(){
                public void run()
                {
                    try
                    {
                        println("Configuring MKAtoms...");
                        // The script changes into the unpacked tree first, so ./configure resolves
                        // there, and installs under the chosen prefix.
                        exec("./configure --prefix="+dest.getAbsolutePath(),getPath(TEMP_DIR,MKATOMS_DIST));
                        println("MKAtoms configured."); println("");
                    }
                    catch (Exception e)
                    {   
                        abortTasks();
                    }
                }
            }
                           );

        tasks.addElement(new install_task(){
                public void run()
                {
                    try
                    {
                        println("Installing MKAtoms...");
                        // Builds and installs in a single make run; any non-zero exit aborts
                        // before RCS is touched.
                        exec("make all install",getPath(TEMP_DIR,MKATOMS_DIST));
                        println("MKAtoms installed."); println("");
                   }
                    catch (Exception e)
                    {   
                        abortTasks();
                    }
                }
            }
                           );

        tasks.addElement(new install_task(){
                public void run()
                {
                    try
                    {
                        println("Configuring RCS...");
                        exec("./configure --prefix="+dest.getAbsolutePath(),getPath(TEMP_DIR,RCS_DIST));
                        println("RCS configured."); println("");
                    }
                    catch (Exception e)
                    {   
                        abortTasks();
                    }
                }
            }
                           );

        tasks.addElement(new install_task(){
                public void run()
                {
                    try
                    {
                        println("Installing RCS...");
                        // Only the install target is requested for RCS.
                        exec("make install",getPath(TEMP_DIR,RCS_DIST));
                        println("RCS installed."); println("");
                    }
                    catch (Exception e)
                    {   
                        abortTasks();
                    }
                }
            }
                           );
        
        tasks.addElement(new install_task(){
                public void run()
                {
                    println("Installation completed."); println("");
                    println("---------------------------------------------");
                    println("To start the RCS/USA-Advisor, type:");
                    // With dest "/usr/local/" this prints "/usr/local/bin/RCS".
                    println("   "+dest.getAbsolutePath()+"/"+BIN_DIR+"RCS");
                    println("---------------------------------------------");
                }
            }
                           );
    }

    public void run()
    {
        // Executed on the worker thread started from actionPerformed, so the window stays
        // responsive while commands run.
        Vector tasks = new Vector();
        fillTasks(tasks);
        // There are ten tasks; an abort during the third leaves the bar at 3 of 10.
        pb.setMaximum(tasks.size());
        pb.setValue(0);
        pb.setVisible(true);

        _abortTasks=false;
        // The list is rebuilt on each run, so a second press of Install repeats every step from
        // the start.
        for (int i = 0; i < tasks.size() && !_abortTasks; i++)
        {
            ((install_task)tasks.elementAt(i)).run();
            taskDone();
        }

        // Controls come back after success or abort, so the user can retry with another path or
        // quit.
        setEnabledAll(true);
    }

    void terminate()
    {
        // Removes the download and build tree and then exits with status 0; the three temporary
        // files go through deleteOnExit.
        deleteRecursive(temp_dir);
        System.exit(0);
    }

    public void actionPerformed(ActionEvent ev)
    {
        if (ev.getSource() == btinstall)
        {
            // Only a Yes answer starts the installation; No or closing the dialog leaves
            // everything unchanged.
            if (JOptionPane.showConfirmDialog(
                                              this,"The installation process is going to begin.\n"+
                                              "\n"+
                                              "Lparse and Smodels should already be installed in the system,\n"+
                                              "in a directory present in the user's PATH.\n"+
                                              "Also, you most likely have to run this installer as root\n"+
                                              "in order to install the software out of your home directory.\n"+
                                              "\n"+
                                              "Do you want to proceed ?\n",
                                              "Confirmation",
                                              JOptionPane.YES_NO_OPTION) 
                == JOptionPane.YES_OPTION)
            {
                // Controls are disabled before the thread starts, so a second Install cannot start
                // a parallel run.
                setEnabledAll(false);
                (new Thread(this)).start();
            }
        }
        else if (ev.getSource() == btquit)
        {
            terminate();
        }
    }

    public void windowActivated(WindowEvent ev)      {}
    /**
     * Closing the window disposes it because of DISPOSE_ON_CLOSE set in main, which fires this
     * event and terminates; windowClosing itself does nothing.
     */
    public void windowClosed(WindowEvent ev)         { terminate(); }
    public void windowClosing(WindowEvent ev)        {}
    public void windowDeactivated(WindowEvent ev)    {}
    public void windowDeiconified(WindowEvent ev)    {}
    public void windowIconified(WindowEvent ev)      {}
    public void windowOpened(WindowEvent ev)         {}

    public static void main(String args[])
    {
        rcs_install f;
        // Exactly one argument equal to "-local" selects local copying; any other arguments are
        // ignored and downloading is used.
        if (args.length == 1 && args[0].equals("-local"))
            f = new rcs_install(true);
        else
            f = new rcs_install();
        // Set after the constructor has already shown the window, which is enough because it only
        // matters when the user closes it.
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
    }
}
