/*
 * Extends the PBXIOP address with a VxSS component that is read from and written to CDR alongside
 * host, port and service id. read and toCDR use the same field order. Equality and hashing also
 * take the component into account, and toString replaces the base string when a component is
 * present.
 */
package com.valberio.vxssiop2;

import com.valberio.pbxiop2.PBXIOPAddress;

import org.jacorb.config.Configurable;
import org.jacorb.config.ConfigurationException;
import org.slf4j.Logger;
import org.jacorb.config.Configuration;
import org.jacorb.orb.CDROutputStream;
import org.omg.CORBA.portable.InputStream;
import org.omg.VxSSIOP.VxSS;
import org.omg.VxSSIOP.VxSSHelper;

/**
 * VxSSIOP uses a special address in the profile
 */
public class VxSSIOPAddress
	extends
		PBXIOPAddress
    implements
		Configurable
{
	//object reference of the VxSS component
	private VxSS vxss_component = null;

	private Configuration configuration;
	private Logger logger;

	public VxSSIOPAddress (
			String host,
			int port,
			String serviceid,
			VxSS vss_comp)
	{
		super(host,port,serviceid);
		vxss_component= vss_comp;
    }

	public VxSSIOPAddress (PBXIOPAddress addr, VxSS vss_comp)
	{
		// Copies the IP when one is set, otherwise the hostname, so a resolved address keeps its
		// IP.
		super( null != addr.getIPIfSet()? addr.getIP() : addr.getHostname(),
			addr.getPort(),
			addr.getServiceid() );
		vxss_component= vss_comp;
	}

	public void configure( org.jacorb.config.Configuration configuration)
		throws ConfigurationException
	{
		super.configure(configuration);
	    this.configuration=configuration;
	    this.logger=this.configuration.getLogger("vxssiop.address");
	}

    /**
     * Fields are read in the order toCDR writes them: host, unsigned short port, service id, then
     * the VxSS component.
     */
    public static PBXIOPAddress read(InputStream is)
    {
        String   host = is.read_string();
        short     port = is.read_ushort ();
        String   sid  = is.read_string();
        VxSS vxss_component   = VxSSHelper.read(is);

        return  new VxSSIOPAddress (host, port, sid, vxss_component);
    }

	/**
	 * Returns the VxSS component of the remote ORB
	 */
	public VxSS getVxSSComponent()
	{
		return vxss_component;
	}

	//overriding equality semantics
	public boolean equals( Object obj ) {
		if ( obj instanceof VxSSIOPAddress
			&& super.equals(obj) )
		{
			VxSS thatComp = ((VxSSIOPAddress) obj).getVxSSComponent();
			// A missing component on either side makes the addresses equal only when both lack
			// one; otherwise serviceID and both target flags must match.
			if (vxss_component == null || thatComp == null)
				return vxss_component == thatComp;
			return vxss_component.serviceID.equals(
				thatComp.serviceID )
				&& vxss_component.target_supports
					== thatComp.target_supports
				&& vxss_component.target_requires
					== thatComp.target_requires;
		} else
			return false;
	}

	//overriding hashcode function to support new equality semantics
	public int hashCode()
	{
		// Adds only the serviceID hash, which equals requires to match, so equal addresses hash
		// alike; a null component adds 0.
		return super.hashCode() + (vxss_component == null ? 0 : vxss_component.serviceID.hashCode());
	}

	/**
	 * Returns the address as host:port:serviceID, with IPv6 addresses
	 * in brackets.
	 */
	public String toString()
	{

	if (this.vxss_component == null)
	{
		return super.toString();
	}
	else
	{
		String s = super.getIPIfSet();
		if ( null != s ) {
			// A colon marks an IPv6 literal, e.g. IP ::1 with port 1556 gives [::1]:1556: followed
			// by the serviceID.
			if ( s.indexOf( ':' ) != - 1 ) {
				s = "[" + s + "]";
			}
			return s + ":"
				+ super.getPort() + ":"
				+ this.vxss_component.serviceID;
		}
		else {
			// Without a set IP the hostname is used unbracketed.
			return super.getHostname() + ":"
				+ super.getPort() + ":"
				+ this.vxss_component.serviceID;
		}
	}
	}

	//returns the CDR representation of the class
	public byte[] toCDR()
	{
		CDROutputStream outbuf = new CDROutputStream();
		outbuf.beginEncapsulatedArray();
		outbuf.write_string(getRawIPorHost(false));
		outbuf.write_ushort((short)getPort());
		outbuf.write_string(getServiceid());
		VxSSHelper.write(outbuf, vxss_component);
		return outbuf.getBufferCopy();
	}


}
