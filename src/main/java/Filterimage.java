/*
 * Accepts a file name when its lowercase form ends with any of the given suffixes, which are
 * lowercased and trimmed, with no dot required before the suffix.
 */
import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class Filterimage implements FilenameFilter
{
    protected Set<String> extensionsSet = new TreeSet<String>();

    public Filterimage(String[] extensions)
    {
        Iterator<String> ext = Arrays.asList(extensions).iterator();

        while(ext.hasNext())
        {
            extensionsSet.add(ext.next().toLowerCase().trim());
        }
        // An empty suffix would make endsWith true for every name, so it is dropped.
        extensionsSet.remove("");
    }

    public boolean accept(File dir, String name) 
    {
        Iterator<String> exts = extensionsSet.iterator();

        do
        {
            if(!exts.hasNext())
                return false;
        }
        while(!name.toLowerCase().endsWith(exts.next()));
        return true;
    }        
}
