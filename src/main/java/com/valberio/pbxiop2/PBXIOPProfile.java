package com.valberio.pbxiop2;

import java.util.ArrayList;
import java.util.List;

import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.jacorb.orb.CDRInputStream;
import org.jacorb.orb.CDROutputStream;
import org.jacorb.orb.TaggedComponentList;
import org.jacorb.orb.etf.ProfileBase;
import org.omg.ETF.Profile;
import org.omg.GIOP.Version;
import org.omg.GIOP.VersionHelper;
import org.omg.IOP.TAG_ALTERNATE_IIOP_ADDRESS;

/**
 * The profile of the PBXIOP protocol (tag 1329809665). Its body is the GIOP version, the primary
 * address (host, port, service id) and the object key, then for GIOP 1.1 and later the tagged
 * components, among them the alternate addresses (tag 3).
 */
public class PBXIOPProfile
    extends ProfileBase
{
    private PBXIOPAddress primary_address = null;

    /**
     * The corbaloc is parsed in configure().
     */
    public PBXIOPProfile(String corbaloc)
    {
        // Address and components are set only by configure().
        corbalocStr = corbaloc;
    }

    public PBXIOPProfile(byte[] profile_data)
    {
        initFromProfileData(profile_data);
    }

    /**
     * A GIOP 1.2 profile without components.
     */
    public PBXIOPProfile(PBXIOPAddress address, byte[] object_key)
    {
        version = new Version((byte) 1, (byte) 2);
        primary_address = address;
        objectKey = object_key;
        // An empty list rather than null, so that addComponent can be called on it, as
        // VxSSIOPListener does.
        components = new TaggedComponentList();
    }

    /**
     * Stores the configuration, configures the primary address and, for a profile made from a
     * corbaloc, parses it. A malformed corbaloc throws IllegalArgumentException, which
     * ORB.string_to_object reports as BAD_PARAM.
     */
    public void configure(Configuration configuration)
        throws ConfigurationException
    {
        this.configuration = configuration;

        if (primary_address != null)
        {
            // A profile read from bytes before it had a configuration gets its address configured
            // here.
            primary_address.configure(configuration);
        }

        if (corbalocStr != null)
        {
            decode_corbaloc(corbalocStr);
        }
    }

    /**
     * Parses <scheme>:[major.minor@]host:port:serviceid, an IPv6 host in brackets. JacORB's
     * CorbaLoc hands over the address without the object key and sets the key itself.
     */
    private void decode_corbaloc(String corbaloc)
    {
        String error = "Illegal PBXIOP address format in corbaloc: " + corbaloc;

        int colon = corbaloc.indexOf(':');
        if (colon == -1)
        {
            throw new IllegalArgumentException(error);
        }
        // The scheme is lower-cased, so decode_extensions sees one case whatever the corbaloc
        // uses.
        String scheme = corbaloc.substring(0, colon).toLowerCase();
        String addr = corbaloc.substring(colon + 1);

        // Without "major.minor@", the version is 1.2. "1.1@h:1556:svc" gives 1.1.
        byte major = 1;
        byte minor = 2;
        int at = addr.indexOf('@');
        if (at != -1)
        {
            String ver = addr.substring(0, at);
            addr = addr.substring(at + 1);
            int dot = ver.indexOf('.');
            if (dot == -1)
            {
                throw new IllegalArgumentException(error);
            }
            try
            {
                // Each part must fit a byte, -128..127. Anything larger makes the corbaloc
                // malformed.
                major = Byte.parseByte(ver.substring(0, dot));
                minor = Byte.parseByte(ver.substring(dot + 1));
            }
            catch (NumberFormatException e)
            {
                throw new IllegalArgumentException(error);
            }
        }
        version = new Version(major, minor);

        PBXIOPAddress address = new PBXIOPAddress();
        if (!address.fromString(addr))
        {
            throw new IllegalArgumentException(error);
        }
        address.configure(configuration);

        // decode_extensions may read the primary address (VxSSIOPProfile does), so it is set
        // first.
        primary_address = address;
        components = decode_extensions(scheme);
    }

    /**
     * The components a corbaloc of this scheme brings. None here; subclasses add their own.
     */
    protected TaggedComponentList decode_extensions(String protocol)
    {
        return new TaggedComponentList();
    }

    /**
     * Returns the primary address.
     */
    public PBXIOPAddress getAddress()
    {
        return primary_address;
    }

    /**
     * Returns the alternate addresses, the tag-3 components.
     */
    public List getAlternateAddresses()
    {
        if (components == null)
        {
            return new ArrayList();
        }
        // Tag-3 components are parsed with PBXIOPAddress.read. When there are no components, a new
        // empty list is answered.
        return components.getComponents(TAG_ALTERNATE_IIOP_ADDRESS.value, PBXIOPAddress.class);
    }

    public int tag()
    {
        return 1329809665;
    }

    /**
     * Writes the GIOP version and the primary address; ProfileBase.marshal adds the object key
     * and, for GIOP 1.1 and later, the components.
     */
    public void writeAddressProfile(CDROutputStream os)
    {
        VersionHelper.write(os, version);
        // The primary address must be set. A corbaloc profile gets it only in configure().
        primary_address.write(os);
    }

    public void readAddressProfile(CDRInputStream is)
    {
        version = VersionHelper.read(is);
        primary_address = PBXIOPAddress.read(is);
        // A profile read before configure() has no configuration yet. configure() configures the
        // address later.
        if (configuration != null)
        {
            primary_address.configure(configuration);
        }
    }

    /**
     * Profiles match on the primary address field, not on the object key: JacORB keys client
     * connections by profile, so the objects of one server share a connection.
     */
    public boolean is_match(Profile profile)
    {
        if (profile instanceof PBXIOPProfile)
        {
            PBXIOPProfile that = (PBXIOPProfile) profile;
            // Two profiles without an address match each other.
            if (primary_address == null)
            {
                return that.primary_address == null;
            }
            return primary_address.equals(that.primary_address);
        }
        return false;
    }

    public boolean equals(Object obj)
    {
        // Accepts any Profile, but only a PBXIOPProfile can match.
        return obj instanceof Profile && is_match((Profile) obj);
    }

    public int hash()
    {
        // Both hashes come from the address alone, in step with is_match, so matching profiles
        // hash alike.
        return hashCode();
    }

    public int hashCode()
    {
        return primary_address == null ? 0 : primary_address.hashCode();
    }

    /**
     * Used by ProfileBase.copy(). The copy keeps the class of this profile and gets its own
     * address and component list, so that what is added to one is not seen in the other.
     */
    public Object clone()
        throws CloneNotSupportedException
    {
        PBXIOPProfile result = (PBXIOPProfile) super.clone();

        if (primary_address != null)
        {
            result.primary_address = (PBXIOPAddress) primary_address.copy();
        }
        if (components != null)
        {
            result.components = (TaggedComponentList) components.clone();
        }
        return result;
    }
}
