/*
 * Title and body that Main prints once each time promptOpen turns true.
 */
package unnamed;

public final class Prompt {
    public String promptTitle;
    public String promptBody;
    public boolean promptOpen;
}
