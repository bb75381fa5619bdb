package com.valberio.vxssiop2;

import java.net.Socket;

import vrts.vss.sdk.at.comm.struct.AtBrokerInfo;
import vrts.vss.sdk.at.comm.struct.AtConnectionInfo;
import vrts.vss.sdk.at.comm.struct.AtDomainInfo;
import vrts.vss.sdk.at.comm.struct.AtProfile;
import vrts.vss.sdk.at.comm.struct.AtUserInfo;
import vrts.vss.sdk.at.comm.struct.AtVersionInfo;
import vrts.vss.sdk.at.exception.VRTSAtException;
import vrts.vss.sdk.at.lib.core.Authenticator;

public class VxSS_Info implements java.io.Serializable
{
    /** identifier used for vrtsatcore */
    public long libhandle;

    /** client user information for credentials */
    public AtUserInfo user_info;

    /** authentication broker information */
    public AtBrokerInfo broker_info = null;

    /** service type */
    public int service_type;

    // These variables are globally shared by all objects.
    private static java.lang.Object sync_point = new java.lang.Object();
    /**
     * -1 means the library is not yet initialized; it stays -1 if every init attempt fails, so the
     * next instance tries again.
     */
    private static long ref_libhandle = -1;
    private static AtUserInfo   ref_user_info = null;
    private static AtBrokerInfo  ref_broker_info = null;
    private static int service_type_info = 0;
    private static boolean use_session_resumption = true;
    /**
     * Shared by all instances. eatProfile is static too, so each new profile replaces the one used
     * for later first-time inits.
     */
    static Authenticator auth = Authenticator.getAuthenticator();
    static AtProfile eatProfile = null;

    /** Constructor */
    public VxSS_Info () 
    {
        initialize();
    }

    public VxSS_Info(AtProfile atProfile)
    {
        // eatProfile is static, so this affects every later VxSS_Info.
        eatProfile = atProfile;
        initialize();
    }

    /**
     * This method ensures that only the first call on a VxSS_Info object
     * initializes the authentication library; all other VxSS_Info objects
     * copy their data from the static shared variables.
     **/
    private void initialize()
    {
        synchronized ( sync_point ) 
        {
            // ref_libhandle == -1 marks the library as not yet initialized
            if (ref_libhandle == -1) 
            {
                initialize_AT(6, 0);
                // Tries version 6.0 first and falls back to 4.1 if the 6.0 entry points cannot be
                // linked; session resumption follows that result.
                use_session_resumption = is_AT60_runtime_loaded(); 
                if (!use_session_resumption)
                    initialize_AT(4, 1);
            }
            libhandle = ref_libhandle;

            // By default the shared user information is a new AtUserInfo();
            // set_globals() replaces it with specific values.
            if ( ref_user_info == null )
            {
                // Even without set_globals(), user_info is always copied from a non-null template.
                ref_user_info = new AtUserInfo();
            }

            // copy the shared broker information, if a broker name was set
            if (ref_broker_info != null)
            {
                String bname = ref_broker_info.getBrokerName();
                if ( bname  != null )
                {
                    // The broker is copied only when it has a name; instances built before
                    // set_globals() keep broker_info null.
                    int port = (int)ref_broker_info.getPort();
                    broker_info = new AtBrokerInfo( bname, port );
                }
            }

            // user information
            user_info = new AtUserInfo( ref_user_info.getDomainInfo(),
                                        ref_user_info.getUserName(), 
                                        ref_user_info.getPassword() );

            service_type = service_type_info;
        }
    }

    private void initialize_AT( int major, int minor )
    {
        try 
        {
            // vrts credential initialization      
            AtVersionInfo version_info = 
                new AtVersionInfo( major, minor );
            // The profile can only be passed to version 6 and later; older versions init without
            // it.
            if (eatProfile != null && major >= 6) {
                ref_libhandle = auth.vrtsAtInit(version_info, eatProfile); 
            } else {
                ref_libhandle = auth.vrtsAtInit(version_info);
            }
        }
        catch(Exception vrtse) 
        {
            // initialization failures are ignored; ref_libhandle stays unchanged
            ;
        }
    }

    private boolean is_AT60_runtime_loaded() {
        try {
            // A probe call with dummy arguments: a link Error means the runtime is missing, while
            // a VRTSAtException still proves the method exists.
            auth.vrtsAtSecConnConnectEx(0, null, null, 0, null);
        } catch(Error e) {
            // an Error such as UnsatisfiedLinkError means the 6.0 runtime is not available
            return false;
        } catch(VRTSAtException vrtse) {
            ; // do nothing : this call is expected to fail
        }
        return true;
    }


    public void set_globals()    
    {
        synchronized ( sync_point ) 
        {
            // broker information
            try
            {
                String bname = broker_info.getBrokerName();
                int    port         = (int)broker_info.getPort();  

                // An empty broker name or a port of -1 clears the shared broker. A null
                // broker_info throws and is swallowed, leaving the shared broker unchanged.
                if ( ( bname != null ) && ( port != -1 ) )
                {
                    if ( bname.equalsIgnoreCase( "" ) )
                    {
                        ref_broker_info = null;          
                        broker_info = null;
                    }

                    else
                    ref_broker_info = new AtBrokerInfo( broker_info.getBrokerName(), 
                                                        (int) broker_info.getPort() );
                }
                else // no broker values set
                {
                    ref_broker_info = null;
                    broker_info = null;
                }

            } // try            
            catch ( Exception e )
            {
            }

            // Empty user or domain names are stored as null. A null user or domain throws, and the
            // shared user stays unchanged.
            try
            {
                String user = user_info.getUserName();
                String dmn  = user_info.getDomainInfo().getDomainName();

                if ( user.equalsIgnoreCase( "" ) )
                    user_info.setUserName(null);

                if ( dmn.equalsIgnoreCase( "" ) )
                    user_info.setDomainInfo( new AtDomainInfo(null,user_info.getDomainInfo().getDomainType())  );

                ref_user_info = new AtUserInfo( user_info.getDomainInfo(),
                                                user_info.getUserName(),
                                                user_info.getPassword() );
            }

            catch ( Exception e )
            {
            }
            // set service type information
            service_type_info = service_type;
        } // end of synchronized
    } // set_globals()  

    public AtConnectionInfo vrtsAtSecConnAccept(int socketHandle, String credential,
                                                int serviceType) throws VRTSAtException {
        // Accept, connect and close all follow the resumption flag; flipping it between connect
        // and close pairs an Ex call with a non-Ex call.
        if (use_session_resumption) {
            return auth.vrtsAtSecConnAcceptEx(libhandle, socketHandle, credential, serviceType);
        } else {
            return auth.vrtsAtSecConnAccept(socketHandle, credential, serviceType);
        }
    }

    public AtConnectionInfo vrtsAtSecConnConnect(Socket socket, String credential,
        int serviceType, String sessionId) throws VRTSAtException {
        if (use_session_resumption) {
            return auth.vrtsAtSecConnConnectEx(libhandle, socket, credential,
                                               serviceType, sessionId);
        } else {
            return auth.vrtsAtSecConnConnect(socket, credential, serviceType);
        }
    }

    public void vrtsAtSecConnClose(long connHandle) throws VRTSAtException {
        if (use_session_resumption) {
            try {
                // Close is retried for as long as it returns this code; it can spin forever if
                // that code never changes.
                while (auth.vrtsAtSecConnCloseEx(connHandle, 0) == 28675) {
                    // retry the close
                }
            } catch (VRTSAtException ex) {
                System.out.println("AtException : " + ex);
            }
        } else {
            auth.vrtsAtSecConnClose(connHandle);
        }
    }

    public boolean is_session_caching_enabled() {
        return use_session_resumption;
    }

    public void disable_session_caching() {
        // Changes a static flag, so it affects every instance in the process, not just this one.
        use_session_resumption = false;
    }
}
