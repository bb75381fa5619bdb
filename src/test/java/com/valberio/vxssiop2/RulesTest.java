/*
 * Builds the objects directly and checks four things. It checks how an identity policy fills
 * VxSS_Info and how VxSSIOPCurrent chooses the originator credential. It checks that addresses
 * survive CDR and text round trips, and that the profile and policy factories refuse a foreign tag
 * or policy type.
 */
package com.valberio.vxssiop2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valberio.pbxiop2.PBXIOPAddress;
import com.valberio.pbxiop2.PBXIOPPolicyFactory;

import org.jacorb.orb.CDRInputStream;
import org.junit.Test;
import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.PolicyError;
import org.omg.IOP.TaggedComponentSeqHolder;
import org.omg.IOP.TaggedProfile;
import org.omg.IOP.TaggedProfileHolder;
import org.omg.VxSSIOP.CurrentPackage.NoContext;
import org.omg.VxSSIOP.IdentityPolicyValue;
import org.omg.VxSSIOP.ServiceType;
import org.omg.VxSSIOP.VxSS;

/**
 * The rules under the transport that need no ORB.
 */
public class RulesTest
{
    @Test
    public void identityPolicyTurnsEmptyStringsIntoNoneAndCopiesTheServiceType()
    {
        VxSS_Info vxss = new VxSS_Info();
        // The empty strings come out as null, while the domain type "nt" is kept and
        // INTEGRITY_ONLY is stored as 2.
        new IdentityPolicyImpl(new IdentityPolicyValue("", 14545, "", "nt", "", ServiceType.INTEGRITY_ONLY), vxss);
        assertNull(vxss.broker_info);
        assertNull(vxss.user_info.getUserName());
        assertNull(vxss.user_info.getDomainInfo().getDomainName());
        assertEquals("nt", vxss.user_info.getDomainInfo().getDomainType());
        assertEquals(2, vxss.service_type);

        // The same VxSS_Info is filled a second time and its fields are replaced: the broker is no
        // longer null, and DIFFIE_HELLMAN is stored as 3.
        new IdentityPolicyImpl(new IdentityPolicyValue("broker", 14545, "dom", "", "bob", ServiceType.DIFFIE_HELLMAN), vxss);
        assertEquals("broker", vxss.broker_info.getBrokerName());
        assertEquals(14545, vxss.broker_info.getPort());
        assertEquals("bob", vxss.user_info.getUserName());
        assertEquals(3, vxss.service_type);
    }

    @Test
    public void currentFallsBackToThePeerAndReportsNoContext() throws Exception
    {
        VxSSIOPCurrentImpl current = new VxSSIOPCurrentImpl();
        assertTrue(current.no_context());
        try
        {
            // Neither a peer nor an originator credential has been set yet, so this call must
            // throw NoContext.
            current.get_originator_credential();
            fail("an originator credential without any context");
        }
        catch (NoContext nc)
        {
        }

        // With only the peer set, the originator falls back to it; an originator set explicitly
        // then takes precedence.
        current.set_peer_credential("peer".getBytes());
        assertArrayEquals("peer".getBytes(), current.get_originator_credential());
        current.set_originator_credential("orig".getBytes());
        assertArrayEquals("orig".getBytes(), current.get_originator_credential());

        // Clearing the peer makes no_context true again, yet the originator set above still
        // answers.
        current.set_peer_credential(null);
        assertTrue(current.no_context());
        assertArrayEquals("orig".getBytes(), current.get_originator_credential());
    }

    @Test
    public void addressesRoundTripThroughCDRAndText()
    {
        // The text form ends with the VxSS component's id "vxss" rather than the address's "svc",
        // and the IPv6 literal is put in brackets.
        VxSSIOPAddress address = new VxSSIOPAddress("::1", 40000, "svc", new VxSS("vxss", (short)6, (short)2));
        assertEquals("[::1]:40000:vxss", address.toString());
        // toCDR yields an encapsulation, so it is opened before read parses the fields.
        CDRInputStream in = new CDRInputStream(null, address.toCDR());
        in.openEncapsulatedArray();
        VxSSIOPAddress read = (VxSSIOPAddress)VxSSIOPAddress.read(in);
        assertEquals(address, read);
        assertEquals(40000, read.getPort());
        assertEquals("::1", read.getIPIfSet());

        PBXIOPAddress parsed = new PBXIOPAddress();
        assertTrue(parsed.fromString("[fe80::1]:1556:svc"));
        assertEquals("fe80::1", parsed.getIPIfSet());
        assertEquals("[fe80::1]:1556:svc", parsed.toString());
        // The same object is parsed again; a host name is not an IP literal, so getIPIfSet now
        // gives null.
        assertTrue(parsed.fromString("exchange:1556:svc"));
        assertNull(parsed.getIPIfSet());
        assertEquals(new PBXIOPAddress("exchange", 1556, "svc"), parsed);
        // Without a port between two colons the text is refused.
        assertFalse(parsed.fromString("exchange:svc"));
    }

    @Test
    public void wrongProfileTagAndPolicyTypesAreRefused() throws Exception
    {
        try
        {
            // A profile of tag 0 is not one of this transport's and must be refused with
            // BAD_PARAM.
            new VxSSIOPFactories().demarshal_profile
                (new TaggedProfileHolder(new TaggedProfile(0, new byte[0])), new TaggedComponentSeqHolder());
            fail("an IIOP profile taken for a VxSSIOP one");
        }
        catch (BAD_PARAM e)
        {
        }

        try
        {
            // Passing a null Any works only because the type is refused before the value is used.
            new IdentityPolicyFactoryImpl(null).create_policy(1329809675, null);
            fail("an identity policy of the client-address type");
        }
        catch (PolicyError e)
        {
        }

        try
        {
            new PBXIOPPolicyFactory().create_policy(1329809673, null);
            fail("a client-address policy of the identity type");
        }
        catch (PolicyError e)
        {
        }
    }
}
