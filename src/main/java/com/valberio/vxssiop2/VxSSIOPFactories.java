/*
 * Creates the VxSSIOP transport objects on top of the PBXIOP factories: client connections,
 * listeners, and profiles decoded from tagged data or corbaloc strings. configure reads four
 * optional path attributes into an AtProfile and builds one VxSS_Info, which every connection and
 * listener created afterwards shares. configure must therefore run before create_connection or
 * create_listener, or they receive a null vxss_info. Profiles are configured with the factory's
 * configuration before they are returned.
 */
package com.valberio.vxssiop2;

import com.valberio.PBXUnavailableException;
import com.valberio.pbxiop2.PBXIOPFactories;

import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.slf4j.Logger;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.INTERNAL;
import org.omg.ETF.Connection;
import org.omg.ETF.Listener;
import org.omg.ETF.Profile;
import org.omg.IOP.TaggedComponentSeqHolder;
import org.omg.IOP.TaggedProfileHolder;
import org.omg.RTCORBA.ProtocolProperties;

import vrts.vss.sdk.at.comm.struct.AtProfile;

/**
 * Extension of PBXIOPFactories for the VxSSIOP protocol.
 */
public class VxSSIOPFactories extends PBXIOPFactories
{
    /**
     * One instance is built in configure and handed to every connection and listener; it is null
     * before configure runs.
     */
    private VxSS_Info vxss_info;
    private AtProfile atProfile = null;
    protected Logger logger = null;


    public void configure(Configuration conf)
        throws ConfigurationException
    {
        super.configure(conf);

        // The logger comes from the inherited configuration field, not from conf.
        this.logger = configuration.getLogger("vxssiop.connection");

        // Each of the four attributes is null when absent, and the nulls go to AtProfile
        // unchanged.
        String vrtsat_home = conf.getAttribute
        ("vxssiop.vrtsat_home", null);

        String vrtsat_datadir = conf.getAttribute
        ("vxssiop.vrtsat_datadir", null);

        String vrtsat_catalog = conf.getAttribute
        ("vxssiop.vrtsat_catalog", null);

        String vrtsat_libpath = conf.getAttribute
        ("vxssiop.vrtsat_libpath", null);

        // This block only logs; the values are used below whatever the log level.
        if (logger.isInfoEnabled()) {
            if (vrtsat_home != null)
                logger.info(" Using vxssiop.vrtsat_home = " + vrtsat_home);

            if (vrtsat_datadir != null)
                logger.info(" Using vxssiop.vrtsat_datadir = " + vrtsat_datadir);

            if (vrtsat_catalog != null)
                logger.info(" Using vxssiop.vrtsat_catalog = " + vrtsat_catalog);

            if (vrtsat_libpath != null)
                logger.info(" Using vxssiop.vrtsat_libpath = " + vrtsat_libpath);
        }  

        atProfile = new AtProfile(vrtsat_home,vrtsat_datadir, vrtsat_catalog, vrtsat_libpath);

        // VxSS_Info keeps atProfile in a static field and initializes the authentication library
        // only on the first construction in the process, so a later configure does not
        // re-initialize it.
        vxss_info = new VxSS_Info(atProfile);
    }

   /**
    * Each call builds a new client connection bound to the shared vxss_info; prop is not used.
    */
   public Connection create_connection(ProtocolProperties prop)
   {
        ClientVxSSIOPConnection conn = new ClientVxSSIOPConnection(vxss_info);
        conn.configure(configuration);
        return conn;
   }

    public Listener create_listener
    (org.omg.RTCORBA.ProtocolProperties prop,  int poa_id, short lane)
    {
        VxSSIOPListener vxssiop_listener = null;
        // A PBXUnavailableException from building or configuring the listener becomes an unchecked
        // CORBA INTERNAL, which keeps its message.
        try {
            vxssiop_listener = new VxSSIOPListener(vxss_info);
            vxssiop_listener.configure(configuration);
        } catch(PBXUnavailableException pue) {
            throw new INTERNAL("PBXUnavailableException: " + pue.getMessage());
        }
        return vxssiop_listener;
    }

    /**
     * Returns  the VxSS Info held by this class.
     */
    public VxSS_Info get_vxss_info() 
    {
        return vxss_info;
    }

    /**
     * Any tag other than the expected one raises BAD_PARAM; components is an out parameter filled
     * with the decoded profile's components.
     */
    public Profile demarshal_profile
    (TaggedProfileHolder taggedProfile, TaggedComponentSeqHolder components)
    {
        if (taggedProfile.value.tag != 1329809665) {
            throw new BAD_PARAM
                        ("wrong profile for PBXIOP transport, tag: " 
                        + taggedProfile.value.tag);
        }

        VxSSIOPProfile profile = new VxSSIOPProfile(taggedProfile.value.profile_data);
        // If configure fails, the exception is dropped and the profile is still returned.
        try {
            profile.configure(configuration);
        } catch(ConfigurationException e) {
            ;
        }
        components.value = profile.getComponents().asArray();
        return profile;
    }


    public org.omg.ETF.Profile decode_corbaloc(String corbaloc)
    {
        // For example, "VxSSIOP:..." yields "vxssiop"; a string with no ':' makes indexOf return
        // -1, so substring throws.
        String protocol = corbaloc.substring(0, corbaloc.indexOf(':')).toLowerCase();

        if (protocol.equals("vxssiop")) {
            VxSSIOPProfile profile = new VxSSIOPProfile(corbaloc);
            try {
                profile.configure(configuration);
            } catch(ConfigurationException e) {
                ;
            }
            return profile;
        } 
        else {
            // Every other protocol is decoded by the superclass.
            return super.decode_corbaloc(corbaloc);
        }
    }
}
