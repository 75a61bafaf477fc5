package com.garlevel.wrapper;

import com.garlevel.omni.jts.cmgr.XMLGenerator;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;
import com.garlevel.omni.jts.srvr.DatabaseTransactionServer;
import com.garlevel.omni.jts.srvr.OmniConfigLocator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Holds wrapper settings read from ngdbini/NGOWrapper.xml. The file sits under the configured
 * Omni_Config_Location, or under the working directory when the config locator reports a false
 * status.
 */
public final class NGOWrapperProp {

	// The defaults: a tag that is missing or empty, or a file that can't be read, leaves them.
	private int SocketTimeOut = 30;
	private short AdminPort = 9999;
	private short WrapperPort = 3333;
	private String WrapperIP = "192.168.5.72";
	private String AdminStart = "N";
	private String Debug = "N";
    private String CharacterSet = "ISO8859_1";
    private int ClientMaxConnAllowed = 10;
    private String PropPath;
	
	/**
	 * Created eagerly when the class loads, so the file is read once here. Callers share this copy
	 * through getReference().
	 */
	private static NGOWrapperProp wrapperProp=new NGOWrapperProp();
	
	/**
	 * Constructor - start up configuration
	 */
	
	public NGOWrapperProp()
	{
		StringBuffer sbXml=new StringBuffer();
		try
		{
            OmniConfigLocator configInstance = OmniConfigLocator.getInstance();
            OmniConfigLocator.loadProperty();
            if(!configInstance.getStatus()){
            	PropPath = System.getProperty("user.dir");
            }else{
            	PropPath = configInstance.getLocation("Omni_Config_Location");
            }
            // Lines are joined with no separator, so the XML must not depend on line breaks.
            BufferedReader br = new BufferedReader(new FileReader(PropPath+File.separator+"ngdbini/NGOWrapper.xml"));
			String str;
			do
			{
				str=br.readLine();
				if(str!=null)
					sbXml.append(str);
			}while(str!=null);
			str=null;
			br.close();
			br=null;
			XMLParser toParse=new XMLParser(sbXml.toString());
			// Each read falls back to the field's initial value, such as 30 minutes for SocketTimeOut.
			SocketTimeOut = toParse.getIntOf("SocketTimeOut",SocketTimeOut,true);
			WrapperIP     = toParse.getValueOf("WrapperIP",WrapperIP,true);
			AdminPort     = toParse.getShortOf("AdminPort",AdminPort,true);
			WrapperPort   = toParse.getShortOf("WrapperPort",WrapperPort,true);
			AdminStart    = toParse.getValueOf("AdminStart",AdminStart,true);
			Debug         = toParse.getValueOf("Debug",Debug,true);
	        CharacterSet   = toParse.getValueOf("CharacterSet",CharacterSet,true);
	        ClientMaxConnAllowed     = toParse.getIntOf("ClientMaxConnAllowed",ClientMaxConnAllowed,true);
			sbXml=null;
			toParse=null;
		}
		catch(FileNotFoundException e)
		{
			DatabaseTransactionServer.clientExceptionLog.debug("",e);
		}
		catch(JTSException ioe)
		{
			DatabaseTransactionServer.clientExceptionLog.debug("",ioe);
		}
		catch(IOException ioe)
		{
			DatabaseTransactionServer.clientExceptionLog.debug("",ioe);
		}
		
	}
	
	// Returning Wrapper instance for sharing wrapper properties
	public static NGOWrapperProp getReference()
	{
		return wrapperProp;
	}

	
	/**
	 * Gives Wrapper Ip Address as string
	 * @return Wrapper ip address as string
	 */

 	public String getWrapperIP()
 	{
 		return WrapperIP;
 	}

	/**
	 * Gives Connection TimeOut value for clients connected to this wrapper. 
	 * TimeOut Value Expressed in minutes.
	 * @return Connection TimeOut value
	 */

	public int getSocketTimeOut()
	{
		return SocketTimeOut;
	}

	/**
	 * Gives Port number for establishing connection with remote administrator
	 * @return Port Number for remote administrator
	 */
	
	public short getAdminPort()
	{
		return AdminPort;
	}
	
	/**
	 * Gives Remote Administration option is Enabled/Disabled
	 * @return Y/N
	 */

	public String getAdminStart(){
		return AdminStart;
	}
	
	/**
	 * Gives Port No for establish connection together with client
	 * @return Port No of Wrapper
	 */

	public short getWrapperPort()
	{
		return WrapperPort;
	}

	/**
	 * Gives Debug mode is Enabled/Disabled
	 * @return Y/N
	 */
	
	public String getDebugMode(){
		return Debug;
	}
	
    /**
     * Gives Character Set for communication between client and server
     * @return Character Set
     */
	
   public String getCharacterSet()
   {
 	  return CharacterSet;
   }
   
   /**
 	 * Gives the Maximum Connection Allowed for each client  
 	 * @return Max Connection
 	 */

 		public int getClientMaxConnAllowed()
 		{
 			return ClientMaxConnAllowed;
 		}

   
   /**
	 * Change Wrapper Properties
	 * @param socTimeOut Socket TimeOut value
	 * @param wrapPort Port No of Wrapper
	 */

 	public void changeWrapProp(String socTimeOut, String wrapPort)
 	{
 		StringBuffer sbXml = new StringBuffer();
        BufferedReader br = null;	
        BufferedWriter bw = null;
 		try
 		{
 			// Both values are parsed before the file is touched, so a bad one changes nothing.
 			short newWrapperPort = Short.parseShort(wrapPort);
 			int newSocketTimeOut = Integer.parseInt(socTimeOut);
 			// Re-reads the file instead of using the fields, so the untouched tags keep whatever
 			// the file holds now.
 			br = new BufferedReader(new FileReader(PropPath+File.separator+"ngdbini/NGOWrapper.xml"));
 			String str;
 			do
 			{
 				str=br.readLine();
 				if(str!=null)
 					sbXml.append(str);
 			}while(str!=null);
 			br.close();
 			XMLParser toParse = new XMLParser(sbXml.toString());
 			sbXml = new StringBuffer();
 			XMLGenerator generator = new XMLGenerator();
 			// Rewrites the whole file with only these eight tags. Any other tag in the file is
 			// dropped.
 			sbXml.append("<?xml version=\"1.0\"?><WrapperInfo>");
 			sbXml.append(generator.writeValueOf("SocketTimeOut",socTimeOut));
 			sbXml.append(generator.writeValueOf("WrapperIP",toParse.getValueOf("WrapperIP")));
 			sbXml.append(generator.writeValueOf("AdminPort",toParse.getValueOf("AdminPort")));
			sbXml.append(generator.writeValueOf("WrapperPort",wrapPort));
			sbXml.append(generator.writeValueOf("AdminStart",toParse.getValueOf("AdminStart")));
			sbXml.append(generator.writeValueOf("Debug",toParse.getValueOf("Debug")));
			sbXml.append(generator.writeValueOf("CharacterSet",toParse.getValueOf("CharacterSet")));
			sbXml.append(generator.writeValueOf("ClientMaxConnAllowed",toParse.getValueOf("ClientMaxConnAllowed")));
			sbXml.append("</WrapperInfo>");
			// Opened without append, so the file is truncated before writing.
			bw = new BufferedWriter(new FileWriter(PropPath+File.separator+"ngdbini/NGOWrapper.xml",false));
			bw.write(sbXml.toString());
			bw.flush();
			
			//Updating Wrapper properties
			this.WrapperPort = newWrapperPort;
 			this.SocketTimeOut = newSocketTimeOut;
 			sbXml=null;
 			toParse=null;
 			generator=null;	
 		}
 		catch(FileNotFoundException e)
 		{
 			DatabaseTransactionServer.clientExceptionLog.debug("",e);
 		}
 		catch(IOException ioe)
 		{
 			DatabaseTransactionServer.clientExceptionLog.debug("",ioe);
 		}
 		finally
 		{
 			try
 			{
 				if(br!=null)
 					br.close();
 				if(bw!=null)
 					bw.close();
 			}
 			catch(Exception e)
 			{
 				DatabaseTransactionServer.clientExceptionLog.debug("",e);
 			}
 		}
 	}

		
}
