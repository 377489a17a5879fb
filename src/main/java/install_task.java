/**
 * Abstract step of an installation sequence, executed in order by a runner.
 */
abstract class install_task
    {
        public abstract void run();
    }
