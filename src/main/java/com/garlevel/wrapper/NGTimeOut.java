package com.garlevel.wrapper;

import com.garlevel.omni.jts.client.NGOXMLCallBroker;
import com.garlevel.omni.jts.cmgr.NGXmlList;
import com.garlevel.omni.jts.cmgr.XMLParser;
import com.garlevel.omni.jts.excp.JTSException;

/**
 * Background loop that periodically sends NGOUpdateConnection for every cabinet the wrapper is
 * connected to.
 */
class NGTimeOut extends Thread {

	int iSocketTimeOut;
		
	private long connectionUpdatedAt;
	NGOXMLCallBroker oXmlCallBroker = new NGOXMLCallBroker();
	
	public NGTimeOut(ThreadGroup threadGroup)throws JTSException {
		super("NGTimeOut");
		// Read once, so a later changeWrapProp does not affect a running thread. 0 is taken as
		// 15 minutes, as the acceptor does.
		iSocketTimeOut 		  = NGOWrapperProp.getReference().getSocketTimeOut();
		if (iSocketTimeOut == 0)
			iSocketTimeOut = 15;
		connectionUpdatedAt = 0;
	}

	
	/**
	 * To get a list of cabinets to which Wrapper is connected
	 * @return NGXMLList object having Cabinets
	 * @throws JTSException
	 */
	private NGXmlList getListOfCabinets()throws JTSException{

		String strOutputXml = null;
			StringBuffer sbInputXml = new StringBuffer();
			sbInputXml.append("<?xml version=\"1.0\"?>");
			sbInputXml.append("<NGOGetListOfCabinets_Input>");
			sbInputXml.append("<Option>NGOGetListOfCabinets</Option>");
			sbInputXml.append("</NGOGetListOfCabinets_Input>");
			
			strOutputXml = oXmlCallBroker.jumpToFunction(sbInputXml.toString());
			XMLParser inputXml = new XMLParser(strOutputXml);
		    NGXmlList oXmlList  = inputXml.createList("Cabinets","CabinetStructure");
		    inputXml = null;
		    return oXmlList;
		
	}
	

public void run()
{
	
	NGXmlList cablist;
	// Starts the clock so the first update waits half a timeout.
	connectionUpdatedAt = System.currentTimeMillis();
		
while(true)
{

		try
		{
			cablist = getListOfCabinets();
			
			cablist.reInitialize();  
			
			// Each call re-sends all cabinets once half a timeout has passed. The same pass's
			// later calls then do nothing.
			while(cablist.hasMoreElements())
			{
			 try{				
				
				UpdateConnection(cablist);
				
			   }
				catch (Exception e)
				{
				
				}
				
			
			cablist.skip();
			}
			
			Thread.yield();
			}
		catch(Exception exception){}
		// A failed pass waits as long as a good one, so the server is not called again at once.
		// For 30 minutes: 30*60*1000/10 = 180000 ms, computed in long so no timeout wraps.
		try
		{
			// Wakes up ten times per timeout period (timeout is in minutes)
			Thread.sleep(iSocketTimeOut * 60L  * 1000 /10 );
		}
		catch(InterruptedException exception){
			break;
		}
		}
}

public void UpdateConnection(NGXmlList cabinetList) throws JTSException {
	String cabName = null;
	XMLParser toParse = new XMLParser(cabinetList.getList());
	int iNoOfCabs=toParse.getNoOfFields("CabinetStructure");
	// Scaled first, in long: 30 gives 15 min (900000 ms); 1 gives 30 s.
	if(System.currentTimeMillis() - connectionUpdatedAt >= iSocketTimeOut * 60L * 1000 / 2){
		for(int iCount=0;iCount<iNoOfCabs;iCount++){
			if(iCount==0)
				cabName = toParse.getFirstValueOf("CabinetName");
			else
				cabName = toParse.getNextValueOf("CabinetName");
			
			StringBuffer sbInputXml = new StringBuffer();
			sbInputXml.append("<?xml version=\"1.0\"?>");
			sbInputXml.append("<NGOUpdateConnection_Input>");
			sbInputXml.append("<Option>NGOUpdateConnection</Option>");
			sbInputXml.append("<Duration>"+iSocketTimeOut+"</Duration>");
			sbInputXml.append("<CabinetName>"+cabName+"</CabinetName>");
			sbInputXml.append("</NGOUpdateConnection_Input>");
			
            oXmlCallBroker.jumpToFunction(sbInputXml.toString());
             }
	    // Set only after every cabinet succeeds. A failure partway leaves it unchanged, so the
	    // next call resends from the first cabinet.
	    connectionUpdatedAt = System.currentTimeMillis();
	}    
}

}
