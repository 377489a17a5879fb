import java.awt.Frame;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import static org.junit.Assert.assertTrue;

/**
 * Starts the installer the way its main does and reaches its controls.
 * As a program of its own it is the child that the Quit test starts.
 */
class window_helper
{
    static rcs_install start(String[] args)
    {
        List before=Arrays.asList(Frame.getFrames());
        rcs_install.main(args);
        Frame[] frames=Frame.getFrames();
        for (int i=frames.length-1; i >= 0; i--)
        {
            if (frames[i] instanceof rcs_install && !before.contains(frames[i]))
                return (rcs_install)frames[i];
        }
        throw new AssertionError("main showed no installer window");
    }

    static Object get(rcs_install f, String name) throws Exception
    {
        Field field=rcs_install.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(f);
    }

    static String log(rcs_install f) throws Exception
    {
        return ((JTextArea)get(f,"txlog")).getText();
    }

    /**
     * Starts the installer, types the path and runs the steps as the Install button does
     * once the user has confirmed.
     */
    static rcs_install install(String[] args, String path) throws Exception
    {
        rcs_install f=start(args);
        ((JTextField)get(f,"txpath")).setText(path);
        f.setEnabledAll(false);
        f.run();
        return f;
    }

    static void assertEnabled(rcs_install f) throws Exception
    {
        String[] names={"btinstall","btquit","txpath"};
        for (int i=0; i < names.length; i++)
        {
            assertTrue(names[i] + " enabled again",((JComponent)get(f,names[i])).isEnabled());
        }
    }

    /** Starts the installer, says so, and clicks Quit when a line comes on its input. */
    public static void main(String[] args) throws Exception
    {
        rcs_install f=start(args);
        System.out.println("started");
        new BufferedReader(new InputStreamReader(System.in)).readLine();
        ((JButton)get(f,"btquit")).doClick();
    }
}
