/*
 * Reuses Jetty's JDK9 server ALPN processor but makes it apply only to Bouncy Castle JSSE engines.
 */
package de.callalor.securelistener.listener;

import javax.net.ssl.SSLEngine;

import org.bouncycastle.jsse.BCSSLEngine;
import org.eclipse.jetty.alpn.java.server.JDK9ServerALPNProcessor;

public class BCServerALPNProcessor extends JDK9ServerALPNProcessor
{
   @Override
   public boolean appliesTo(SSLEngine sslEngine)
   {
      // Returns false for null and for every engine that is not a BCSSLEngine.
      return sslEngine instanceof BCSSLEngine;
   }
}
