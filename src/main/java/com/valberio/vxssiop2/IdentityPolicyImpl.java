/*
 * Turns an IdentityPolicyValue into VxSS settings when the policy is built. The constructor writes
 * broker info, user info and service type into a VxSS_Info, either the one passed in or a new one
 * that it then applies with set_globals. The policy reports its value and a fixed policy type, and
 * copy rebuilds it over the same value and VxSS_Info.
 */
package com.valberio.vxssiop2;

import org.omg.CORBA.LocalObject;
import org.omg.CORBA.Policy;
import org.omg.VxSSIOP.IdentityPolicy;
import org.omg.VxSSIOP.IdentityPolicyValue;
import org.omg.VxSSIOP.ServiceType;

import vrts.vss.sdk.at.comm.struct.AtBrokerInfo;
import vrts.vss.sdk.at.comm.struct.AtDomainInfo;
import vrts.vss.sdk.at.comm.struct.AtUserInfo;

public class IdentityPolicyImpl
    extends
        LocalObject
    implements
        IdentityPolicy{

    IdentityPolicyValue value;
    VxSS_Info vxss=null;
    /**
     * True only when the constructor made its own VxSS_Info; it decides whether set_globals runs
     * at the end.
     */
    boolean global_vxss=false;

    public IdentityPolicyImpl( IdentityPolicyValue value,
            VxSS_Info vxss ){
        this.value=value;
        this.vxss=vxss;
        if(vxss==null){
            vxss=new VxSS_Info();
            this.vxss=vxss;
            global_vxss=true;
        }

        try {
            // Broker info is cleared when the host is null or empty or the port is 0, so any of
            // these means no broker; an exception from AtBrokerInfo is dropped and leaves
            // broker_info as it was.
            if ((value.broker_host==null) || (value.broker_port==0)) {
                vxss.broker_info=null;
            } else {
                if (value.broker_host.equalsIgnoreCase("")) {
                    vxss.broker_info=null;
                } else {
                    vxss.broker_info= new AtBrokerInfo(value.broker_host, value.broker_port);
                }
            }
        } catch (Exception e) {
        }

        try {
            // Empty domain and user names are stored back into the passed value as null, so
            // value() and later copies see null.
            if ((value.domain_name != null) && value.domain_name.equalsIgnoreCase(""))
                value.domain_name=null;

            AtDomainInfo ai= new AtDomainInfo(value.domain_name, value.domain_type);
            if ((value.user_name != null) && value.user_name.equalsIgnoreCase(""))
                value.user_name=null;

            vxss.user_info= new AtUserInfo(ai, value.user_name, null);

        } catch (Exception e) {}

        // Only the four listed service types are copied; any other value leaves vxss.service_type
        // unchanged.
        switch (value.service_type.value() ) {
            case ServiceType._INTEGRITY_AND_CONFIDENTIALITY:
                vxss.service_type=ServiceType._INTEGRITY_AND_CONFIDENTIALITY;
                break;
            case ServiceType._CREDENTIAL_OPTIONAL:
                vxss.service_type=ServiceType._CREDENTIAL_OPTIONAL;
                break;
            case ServiceType._INTEGRITY_ONLY:
                vxss.service_type=ServiceType._INTEGRITY_ONLY;
                break;
            case ServiceType._DIFFIE_HELLMAN:
                vxss.service_type=ServiceType._DIFFIE_HELLMAN;
                break;
            default:
                break;
        }
        if (global_vxss){
            vxss.set_globals();
        }
    }

    public IdentityPolicyValue value(){
        return value;
    }

    public int policy_type(){
        return 1329809673;
    }

    /**
     * The copy gets a non-null vxss, so it does not call set_globals again but rewrites broker and
     * user info into the shared VxSS_Info.
     */
    public Policy copy(){
        return new IdentityPolicyImpl(value, vxss);
    }

    public void destroy(){
    }
}
