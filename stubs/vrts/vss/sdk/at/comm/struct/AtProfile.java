// Stand-in for the VxSS authentication library (vrts.vss.sdk.at), which can't be had here:
// where the library's installation lives. The stand-in has no files, so it keeps them unused.
package vrts.vss.sdk.at.comm.struct;

public class AtProfile
{
    private String home;
    private String datadir;
    private String catalog;
    private String libpath;

    public AtProfile(String home, String datadir, String catalog, String libpath)
    {
        this.home = home;
        this.datadir = datadir;
        this.catalog = catalog;
        this.libpath = libpath;
    }
}
