/*
 * Holds a VxSSIOP object profile on top of PBXIOPProfile and adds the VxSS security component.
 * configure sets vxssSupported from "vxssiop.support_vxss". securityConfig reads that flag when
 * decode_extensions builds the VxSS component for a corbaloc profile. getAddress reads the
 * component back under the same tag and joins it with the base address into a VxSSIOPAddress.
 */
package com.valberio.vxssiop2;

import com.valberio.pbxiop2.PBXIOPAddress;
import com.valberio.pbxiop2.PBXIOPProfile;

import org.jacorb.config.Configurable;
import org.jacorb.config.Configuration;
import org.jacorb.config.ConfigurationException;
import org.slf4j.Logger;
import org.jacorb.orb.TaggedComponentList;
import org.omg.CSIIOP.NoProtection;
import org.omg.IOP.TAG_ALTERNATE_IIOP_ADDRESS;
import org.omg.IOP.TaggedComponent;
import org.omg.VxSSIOP.VxSS;
import org.omg.VxSSIOP.VxSSHelper;

public class VxSSIOPProfile
    extends PBXIOPProfile
    implements Configurable
{
    private Logger logger = null;
    /**
     * Stays false until configure runs; while false, the corbaloc component asks for NoProtection.
     */
    private boolean vxssSupported = false;

    public VxSSIOPProfile(String corbaloc)
    {
        super(corbaloc);
    }

    public VxSSIOPProfile(byte[] data)
    {
        super(data);
    }

    public VxSSIOPProfile(PBXIOPAddress addr, byte[] id)
    {
        super(addr, id);
    }

    public void configure(Configuration configuration)
        throws ConfigurationException
    {
        // Only the exact lowercase "on" enables VxSS; "ON" or "true" leave it off.
        vxssSupported =
            configuration.getAttribute("vxssiop.support_vxss", "off")
            .equals("on");
        super.configure(configuration);
    }

    /**
     * When VxSS is off, this returns NoProtection rather than dflt, so the corbaloc component asks
     * for a plain connection.
     */
    private int securityConfig(String attribute, int dflt)
    {
        // With VxSS off this returns NoProtection, not dflt, so the corbaloc component asks for a
        // plain connection.
        int result = NoProtection.value;
        if (!vxssSupported) {
            return result;
        }
        try {
            // The attribute is read as hexadecimal, so "1e" gives 30. A missing attribute
            // (reported as ConfigurationException) or text that is not valid hex gives dflt.
            result =
                Integer.parseInt(configuration.getAttribute(attribute), 16);
        } catch(ConfigurationException ce) {
            result = dflt;
        } catch(NumberFormatException ne) {
            result = dflt;
        }
        return result;
    }

    public java.util.List getAlternateAddresses()
    {
        // Alternate addresses are built as VxSSIOPAddress rather than the base address type.
        return getComponents().getComponents
                                (TAG_ALTERNATE_IIOP_ADDRESS.value, VxSSIOPAddress.class);
    }

    public PBXIOPAddress getAddress()
    {
        // The component is looked up by the same tag that decode_extensions writes.
        VxSS component =
            (VxSS) getComponent
                (1329809664, VxSSHelper.class);
        // component is null when the profile carries no VxSS component.
        return new VxSSIOPAddress (super.getAddress(), component);
    }

    /**
     * The VxSSIOP protocol provides an extension method for adding
     * components to the corbaloc. In this case we add the VxSS
     * security component.
     *
     */
    protected TaggedComponentList decode_extensions(String protocol)
    {
        TaggedComponentList components = new TaggedComponentList();
        // Only the lowercase "vxssiop" gets a component; any other protocol gets an empty list,
        // never null.
        if (protocol.equals("vxssiop"))
        {
            VxSS component = new VxSS();
            component.serviceID = super.getAddress().getServiceid();
            // The cast keeps the low 16 bits of the result, so the default 0x6 becomes 6.
            component.target_supports = 
                (short)securityConfig("vxssiop.corbaloc.supported_options", 0x6);
            component.target_requires = 
                (short)securityConfig("vxssiop.corbaloc.required_options", 0x6);

            org.jacorb.orb.CDROutputStream out = new org.jacorb.orb.CDROutputStream();
            // The component is written as a CDR encapsulation, and a copy of the buffer becomes
            // the tagged component data.
            out.beginEncapsulatedArray();
            VxSSHelper.write (out, component);             
            components.addComponent(new TaggedComponent(1329809664, out.getBufferCopy()));
        }
        return components;
    }
}
