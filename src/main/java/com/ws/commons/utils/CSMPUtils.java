/*
 * Builds smaller per-deployment configuration files from one master configuration. splitConif
 * parses the master XML through XmlUtils into nested Maps, Lists and Strings, and indexes its
 * services, event queues and flows by id via getMap. For each output path it takes the requested
 * flows, grows their service and queue sets to a fixed point with dependent and union, and writes
 * a ProcessUnitConfig XML holding only those items. main supplies the table of output paths and
 * flows. A second group of reflection helpers renders tab-separated text or XML skeletons from the
 * PARAM_ and RESULT_ constants of the classes ClassUtil returns for an interface and package.
 */
package com.ws.commons.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

@SuppressWarnings("rawtypes")
public class CSMPUtils {
	
	/**
	 * Key that getMap indexes items by; union reads the literal "id" directly, so both must name
	 * the same attribute.
	 */
	private static final String ID = "id";
	
	/**
	 * Encoding used for the bytes of every generated file.
	 */
	private static final String CHAR_SET = "utf-8";
	
	/**
	 * These keys, with the three below, form the nested path read from the master config:
	 * ProcessUnitConfig, then ServiceConfig, EventConfig or FlowConfig, then Service, EventQueue
	 * or Flow. splitConif rebuilds its output maps with the same keys, so a written file mirrors
	 * the source shape.
	 */
	private static final String PROCESS_UNIT_CONFIG="ProcessUnitConfig";
	private static final String FLOW_CONFIG="FlowConfig";
	private static final String EVENT_CONFIG="EventConfig";
	private static final String SERVICE_CONFIG="ServiceConfig";
	
	private static final String FLOW="Flow";
	private static final String EVENT_QUEUE="EventQueue";
	private static final String SERVICE="Service";

	/**
	 * 抽取Job的所有信息，返回制表符分隔格式的Jobs信息
	 * 
	 * @param  clzz		      顶层接口类型
	 * @param  packet         包路径
	 * @param  steps          过滤的step，支持SIMPLE_CLASS_NAME
	 * */
	private static String getJobsString( Class clzz , String packet , String ... steps ){
		// The class list comes from ClassUtil for the given interface and package; filtering and
		// rendering are done by the list overload.
		List<Class> class_list = ClassUtil.getAllClassByInterface( clzz , packet ) ;
		
		try {
			return getJobsString(class_list , steps);
		} catch (IllegalAccessException e) {
			// A failed reflective field read is only printed, and the caller then gets null rather
			// than a partial report.
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 抽取Job的所有信息，返回制表符分隔格式的Jobs信息
	 * 
	 * @param  class_list      类集合
	 * @param  steps          过滤的step，支持SIMPLE_CLASS_NAME
	 * */
	private static String getJobsString( List<Class> class_list , String ... steps ) throws IllegalAccessException{
		//=====================
		String report = "Job\tClass\tParam\tResult\n";
		//=====================
		for( Class c : class_list ){
			//过滤步骤
			if( steps != null && steps.length >= 1 ){
				// With a non-empty steps array a class is kept only when its simple name equals
				// some step, ignoring case; null or empty steps keep every class. Example: steps
				// {"sendjob"} keeps a class named SendJob.
				boolean isBreak = true;
				for( String step : steps){
					if( step.equalsIgnoreCase( c.getSimpleName() ) ){
						isBreak = false;
						break;
					}
				}
				if( isBreak ){
					continue;
				}
			}
			
			//INFO
			report += String.format( "%s\t%s\t" , c.getSimpleName() , c.getName() ) ;
			//PARAM
			Field[] fields = c.getDeclaredFields();
			List<String> params = new ArrayList<String>() ;
			List<String> results = new ArrayList<String>();
			
			for( Field field : fields ){
				if( field.getName().startsWith("PARAM_")){
					field.setAccessible( true );
					// Field.get ignores its argument for static fields, so passing the Class
					// object reads the value of the PARAM_ constant.
					params.add( field.get(c).toString() );
				}
			}
			for( Field field : fields ){
				if( field.getName().startsWith("RESULT_")){
					field.setAccessible( true );
					results.add( field.get(c).toString() );
				}
			}
			
			//输出
			int max_count = results.size() > params.size() ? results.size() : params.size() ;
			// Row count is the longer of the two lists, and rows after the first start with two
			// tabs so values stay under the Param and Result columns. Example: params [a, b] and
			// results [x] give "Job\tpkg.Job\ta\tx\n" and then "\t\tb\t\t\n".
			for( int i = 0 ; i < max_count ; i ++ ){
				if( i > 0 ){
					report += "\t\t" ;
				}
				// An index past the end of either list writes only a tab, so a missing param still
				// leaves the result in its own column.
				report += ( (( i > ( params.size() - 1 ) ) ? "\t" : params.get(i) + "\t" ) ) ;
				report += ( (( i > ( results.size() - 1 ) ) ? "\t" : results.get(i) )  );
				report += "\n";
			}
			// A class with neither PARAM_ nor RESULT_ fields still ends its name and class columns
			// with a newline.
			if( max_count < 1 ){
				report += "\n" ;
			}
		}
		return report ;
	}

	/**
	 * 抽取Job的所有信息，返回XML格式的Jobs信息
	 * 
	 * @param  clzz		      顶层接口类型
	 * @param  packet         包路径
	 * @param  steps          过滤的step，支持SIMPLE_CLASS_NAME
	 * */
	private static String getStepsXML( Class clzz , String packet , String ... steps ){
		List<Class> class_list = ClassUtil.getAllClassByInterface( clzz , packet ) ;
		
		try {
			return getStepsXML(class_list , steps);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 抽取Job的所有信息，返回XML格式的Jobs信息
	 * 
	 * @param  class_list      类集合
	 * @param  steps          过滤的step，支持SIMPLE_CLASS_NAME
	 * */
	private static String getStepsXML( List<Class> class_list , String ... steps ) throws IllegalAccessException{
		// Each kept class becomes one Step element with id set to its simple name, type fixed at 0
		// and jobclass set to its full name; PARAM_ values become empty child elements and RESULT_
		// values become XML comments. When no class matches, an empty string is returned.
		String xml = "";
		for( Class c : class_list ){
			//过滤步骤
			if( steps != null && steps.length >= 1 ){
				boolean isBreak = true;
				for( String step : steps){
					if( step.equalsIgnoreCase( c.getSimpleName() ) ){
						isBreak = false;
						break;
					}
				}
				if( isBreak ){
					continue;
				}
			}
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			// STEP-BEGIN
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			xml += String.format( "\n\t<Step id=\"%s\" type=\"0\" jobclass=\"%s\">\n" , c.getSimpleName() , c.getName() );
			
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			// PARAM-BEGIN
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			Field[] fields = c.getDeclaredFields();
			for( Field field : fields ){
				// The PARAM_ value itself becomes the element name, so it must be a valid XML
				// name; for example a value phone gives <phone></phone>.
				if( field.getName().startsWith("PARAM_")){
					field.setAccessible( true );
					//||||||||||||||||||||||||||||||||||||||||||||||||||||||
					// 输出
					//||||||||||||||||||||||||||||||||||||||||||||||||||||||
					xml += String.format( "\t\t<%s></%s>\n" , field.get(c) , field.get(c) );
				}
			}
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			// 结果
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			for( Field field : fields ){
				if( field.getName().startsWith("RESULT_")){
					field.setAccessible( true );
					//||||||||||||||||||||||||||||||||||||||||||||||||||||||
					// 输出
					//||||||||||||||||||||||||||||||||||||||||||||||||||||||
					xml += String.format( "\t\t<!--Result:\t%s\t-->\n" , field.get(c) );
				}
			}
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			// STEP-END
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			xml += "\t</Step>\n";
		}
		return xml;
	}

	/**
	 * 抽取Service的所有信息，返回XML格式的Services信息
	 * 
	 * @param  clzz		      顶层接口类型
	 * @param  packet         包路径
	 * @param  steps          过滤的Service，支持SIMPLE_CLASS_NAME
	 * */
	private static String getServicesXML( Class clzz , String packet , String ... steps ){
		List<Class> class_list = ClassUtil.getAllClassByInterface( clzz , packet ) ;
		
		try {
			return getServicesXML(class_list , steps);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 抽取Service的所有信息，返回XML格式的Services信息
	 * 
	 * @param  class_list      类集合
	 * @param  steps          过滤的Service，支持SIMPLE_CLASS_NAME
	 * */
	private static String getServicesXML( List<Class> class_list , String ... steps ) throws IllegalAccessException{
		// Same filtering as for steps, but each class becomes a Service element with a class
		// attribute, and only PARAM_ fields are written; RESULT_ fields are ignored here.
		String xml = "";
		for( Class c : class_list ){
			//过滤步骤
			if( steps != null && steps.length >= 1 ){
				boolean isBreak = true;
				for( String step : steps){
					if( step.equalsIgnoreCase( c.getSimpleName() ) ){
						isBreak = false;
						break;
					}
				}
				if( isBreak ){
					continue;
				}
			}
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			// SERVICE-BEGIN
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			xml += String.format( "\t<Service id=\"%s\" class=\"%s\">\n" , c.getSimpleName() , c.getName() );
			
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			// PARAM-BEGIN
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			Field[] fields = c.getDeclaredFields();
			for( Field field : fields ){
				if( field.getName().startsWith("PARAM_")){
					field.setAccessible( true );
					//||||||||||||||||||||||||||||||||||||||||||||||||||||||
					// 输出
					//||||||||||||||||||||||||||||||||||||||||||||||||||||||
					xml += String.format( "\t\t<%s></%s>\n" , field.get(c) , field.get(c) );
				}
			}
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			// SERVICE-END
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			xml += "\t</Service>\n";
		}
		return xml;
	}

	/**
	 * 抽取EventQueue的所有信息，返回XML格式的EventQueues信息
	 * 
	 * @param  clzz		      顶层接口类型
	 * @param  packet         包路径
	 * @param  steps          过滤的EventQueue，支持SIMPLE_CLASS_NAME
	 * */
	private static String getEventQueuesXML( Class clzz , String packet , String ... steps ){
		List<Class> class_list = ClassUtil.getAllClassByInterface( clzz , packet ) ;
		
		try {
			return getEventQueuesXML(class_list , steps);
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * 抽取EventQueue的所有信息，返回XML格式的EventQueues信息
	 * 
	 * @param  class_list      类集合
	 * @param  steps          过滤的EventQueue，支持SIMPLE_CLASS_NAME
	 * */
	private static String getEventQueuesXML( List<Class> class_list , String ... steps ) throws IllegalAccessException{
		// Same shape as the service output but under an EventQueue element; again only PARAM_
		// fields are written.
		String xml = "";
		for( Class c : class_list ){
			//过滤步骤
			if( steps != null && steps.length >= 1 ){
				boolean isBreak = true;
				for( String step : steps){
					if( step.equalsIgnoreCase( c.getSimpleName() ) ){
						isBreak = false;
						break;
					}
				}
				if( isBreak ){
					continue;
				}
			}
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			// EVENTQUEUE-BEGIN
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			xml += String.format( "\t<EventQueue id=\"%s\" class=\"%s\">\n" , c.getSimpleName() , c.getName() );
			
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			// PARAM-BEGIN
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			Field[] fields = c.getDeclaredFields();
			for( Field field : fields ){
				if( field.getName().startsWith("PARAM_")){
					field.setAccessible( true );
					//||||||||||||||||||||||||||||||||||||||||||||||||||||||
					// 输出
					//||||||||||||||||||||||||||||||||||||||||||||||||||||||
					xml += String.format( "\t\t<%s></%s>\n" , field.get(c) , field.get(c) );
				}
			}
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			// EVENTQUEUE-END
			//||||||||||||||||||||||||||||||||||||||||||||||||||||||
			xml += "\t</EventQueue>\n";
		}
		return xml;
	}
	/**
	 * Maps each output file path to the flow ids it must contain and derives all files from
	 * conf/sm.xml; paths are relative to the working directory and, being HashMap keys, are
	 * processed in no fixed order.
	 */
	public static void main(String[] args) {
		// Checked exceptions from parsing or writing are printed here; files the loop in
		// splitConif had not reached yet are not written.
		try {
			//初始化配置参数
			Map<String , List<String> > config = new HashMap<String , List<String> > ();
			
			List<String> flows = new ArrayList<String>();
			flows.add( "MessageWaitingProcessFlow" );
			config.put(  "conf/MessageWaitingProcessFlow.xml"  , flows ); 
			//--------------------------------------------------------------------
			flows = new ArrayList<String>();
			flows.add( "MessageResendFlow" );
			config.put(  "conf/MessageResendFlow.xml"  , flows ); 
			//--------------------------------------------------------------------
			flows = new ArrayList<String>();
			flows.add( "MessageAnswerProcessFlow" );
			config.put(  "conf/MessageAnswerProcessFlow.xml"  , flows ); 
			//--------------------------------------------------------------------
			flows = new ArrayList<String>();
			flows.add( "ReportProcessFlow" );
			config.put(  "conf/ReportProcessFlow.xml"  , flows ); 
			//--------------------------------------------------------------------
			flows = new ArrayList<String>();
			flows.add( "GenerateReportFlow" );
			config.put(  "conf/GenerateReportFlow.xml"  , flows ); 
			//--------------------------------------------------------------------
			flows = new ArrayList<String>();
			flows.add( "ReportAnswerProcessFlow" );
			config.put(  "conf/ReportAnswerProcessFlow.xml"  , flows ); 
			//--------------------------------------------------------------------
			flows = new ArrayList<String>();
			flows.add( "MOWaitingProcessFlow" );
			config.put(  "conf/MOWaitingProcessFlow.xml"  , flows ); 
			//--------------------------------------------------------------------
			flows = new ArrayList<String>();
			flows.add( "MOAnswerProcessQueueFlow" );
			config.put(  "conf/MOAnswerProcessQueueFlow.xml"  , flows ); 
			//--------------------------------------------------------------------
			flows = new ArrayList<String>();
			// One file may take several flows, and their services and queues are gathered into a
			// single configuration.
			flows.add( "MOSendFlow" );
			flows.add( "ReportSendFlow" );
			config.put(  "conf/HttpAccessPN.xml"  , flows ); 
			//--------------------------------------------------------------------
			flows = new ArrayList<String>();
			flows.add( "MessageWaitingSendFlow" );
			config.put(  "conf/CMPPGetwayPN.xml"  , flows ); 
			//--------------------------------------------------------------------
			
			//处理配置参数
			splitConif(  "conf/sm.xml" , config );
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
 
	/**
	 * 按照配置参数获取Flow及其依赖的Server和Queue 
	 * @throws InstantiationException 
	 * @throws ParserConfigurationException 
	 * @throws SAXException 
	 * @throws IOException 
	 */
	private static void splitConif( String config , Map<String , List<String> > param ) throws InstantiationException, IllegalAccessException, ParserConfigurationException, SAXException, IOException {
		//配置文件转换为数据结构
		Map<String , Object > csmp_config = XmlUtils.XML2MAP(config);
		//获取所有Services, Queues ， Flows
		Map<String , Object > services = getServices(csmp_config);
		// Like services above, queues and flows are indexed from item id to item map, so
		// dependencies can be found by id.
		Map<String , Object > queues = getQueues(csmp_config);
		Map<String , Object > flows = getFlows(csmp_config);
		
		// The loop body runs once per output file and builds fresh lists, so files do not share
		// results.
		Set<Entry<String, List<String>>> configs = param.entrySet();
		for( Entry<String, List<String>> c : configs ){
			//=========================================================
			//被依赖的services , queues , flows
			//=========================================================
			List<Object> service_list = new ArrayList<Object> ();
			List<Object> squeue_list = new ArrayList<Object>();
			List<Object> flow_list = new ArrayList<Object>();
			
			//被依赖的flow
			List<String> fs = c.getValue();
			for( String f : fs ){
				// A service or queue counts as used when its id equals any String value anywhere
				// in the flow's nested map, at any depth and under any key. An id missing from the
				// flow index yields null, which is still added to flow_list but pulls in nothing.
				Object temp = flows.get( f );
				flow_list.add( temp );
				
				//获取当前flow的所有服务
				service_list.addAll(
					dependent( temp , services )
				) ;
				
				//获取当前flow的所有队列
				squeue_list.addAll(
					dependent( temp , queues )
				);
			}
			
			//反复搜索依赖，直到服务和队列数量不再增加
			int old_service_count = -1 , old_squeue_count = -1 ;
			int service_count = 0 , squeue_count = 0 ;
			// Fixed-point search: starting the old counts at -1 forces one pass, and the loop
			// stops once a pass adds neither a service nor a queue. After the first pass union has
			// removed duplicate ids, so counts never drop and are bounded by the index sizes.
			// Queues are searched in the services just grown, and services in the queues just
			// grown. Example: flow F names S1, S1 names Q1 and Q1 names S2; pass one gives
			// services {S1, S2} and queues {Q1}, and pass two adds nothing and stops.
			while( old_service_count < service_count || old_squeue_count < squeue_count ){
				old_service_count = service_count ;
				old_squeue_count = squeue_count ;

				/*==========================搜索服务的被依赖关系========================*/
				//搜服务之间的依赖关系
				service_list = union(service_list , dependent(service_list , services));
				//搜服务和队列之间的依赖联系
				squeue_list = union(squeue_list , dependent(service_list , queues));
				
				/*=========================搜索队列的被依赖关系========================*/
				//搜队列和服务之间的依赖联系
				service_list = union(service_list , dependent(squeue_list , services));
				//搜队列之间的依赖联系
				squeue_list = union(squeue_list , dependent(squeue_list , queues));
				
				//get cuurent service and queue count
				service_count = service_list.size() ;
				squeue_count = squeue_list.size() ;
			}
			
			//输出
			System.out.println( service_list );
			
			//Generate XML
			Map<String,Object> ServiceConfig = new HashMap<String, Object>();
			// The lists go back under the keys they were read from, so map2Xml writes a
			// ProcessUnitConfig with ServiceConfig, EventConfig and FlowConfig sections; item
			// order follows union's HashMap, not the master file.
			ServiceConfig.put( SERVICE , service_list );
			
			Map<String,Object> EventConfig = new HashMap<String, Object>();
			EventConfig.put( EVENT_QUEUE , squeue_list );
			
			Map<String,Object> FlowConfig = new HashMap<String, Object>();
			FlowConfig.put( FLOW , flow_list );
			
			Map<String,Object> ProcessUnitConfig = new HashMap<String, Object>();
			ProcessUnitConfig.put( SERVICE_CONFIG  , ServiceConfig  ); 
			ProcessUnitConfig.put( EVENT_CONFIG    , EventConfig    ); 
			ProcessUnitConfig.put( FLOW_CONFIG     , FlowConfig     ); 
			
			Map<String,Object> csmp = new HashMap<String, Object>();
			csmp.put( PROCESS_UNIT_CONFIG , ProcessUnitConfig );
			
			String xml = XmlUtils.map2Xml(csmp);
			
			// The map key is the output path. createNewFile leaves an existing file in place and
			// FileOutputStream then truncates it, so each run replaces earlier content; a missing
			// parent directory makes createNewFile throw IOException.
			File file = new File( c.getKey() ) ;
			file.createNewFile() ;
			FileOutputStream out = new FileOutputStream( file );
			out.write( xml.getBytes( CHAR_SET) );
			out.flush();
			out.close();
			
		}
	}

	/**
	 * 从CSMPconfig对象中获取所有的服务
	 **/
	@SuppressWarnings("unchecked")
	private static Map<String , Object > getServices( Map<String , Object > csmp_config  ){
		// Indexes the items under ProcessUnitConfig, ServiceConfig and Service by their id
		// attribute; the two getters below do the same for event queues and flows.
		return getMap( csmp_config , ID , PROCESS_UNIT_CONFIG ,  SERVICE_CONFIG , SERVICE+"" );
	}

	/**
	 * 从CSMPconfig对象中获取所有的事件队列
	 **/
	@SuppressWarnings("unchecked")
	private static Map<String , Object > getQueues( Map<String , Object > csmp_config  ){
		return getMap( csmp_config , ID , PROCESS_UNIT_CONFIG ,  EVENT_CONFIG , EVENT_QUEUE+"" );
	}

	/**
	 * 从CSMPconfig对象中获取所有的流程
	 **/
	@SuppressWarnings("unchecked")
	private static Map<String , Object > getFlows( Map<String , Object > csmp_config  ){
		return getMap( csmp_config , ID , PROCESS_UNIT_CONFIG ,  FLOW_CONFIG , FLOW+"" );
	}
	
	/**
	 * 从CSMPconfig对象中按路径取出List或者Map，并按id建立索引
	 **/
	@SuppressWarnings("unchecked")
	private static Map<String , Object > getMap( Map<String , Object > csmp_config , String id , String ... paths ){
		//访问路径
		Object object = csmp_config ;
		// Walks the keys in order; every key but the last must resolve to a Map, otherwise the
		// next cast or get fails.
		for( String path : paths ){
			object = ((Map<String , Object> )object).get(path);
		}
		//分析
		System.out.println("================" + Arrays.toString(paths) + "================" );
		Map<String,Object> temp = new HashMap<String, Object>();
		// A List contributes one entry per item and a single Map contributes one entry; any other
		// value, such as null for a missing last key, yields an empty index. Items sharing an id
		// keep only the last one.
		if( object instanceof List<?> ){
			for( Object o : (List<Object>)object ){
				//获取每项目
				Map<String,Object> item = (Map<String,Object>)o ;
				temp.put( (String) item.get(id) , item );
				System.out.println(  (String) item.get(id) );
			}
		}else if( object instanceof Map<?,?>){
			Map<String,Object> item = (Map<String,Object>)object ;
			temp.put( (String) item.get(id) , item );
		}
		return temp;
	}
	

	@SuppressWarnings({ "unchecked" })
	private static boolean dependent(Object config, String service_or_queue) {
		// Depth-first search of Map values and List elements for a String equal to the given id,
		// compared exactly and case-sensitively; map keys are not compared, and other leaf types,
		// including null, never match. Once ret is true, the || skips any further recursion.
		boolean ret = false ;
		//Map 情况
		if( config instanceof Map ){
			Map< String , Object > temp = (Map< String , Object >)config;
			for( Object value : temp.values() ){
				if( value instanceof String ){
					ret = ret || ((String) value).equals( service_or_queue );
				}else{
					ret = ret || dependent(	value , service_or_queue) ;
				}
			}
			return ret;
		}
		//List 情况
		if( config instanceof List ){
			List< Object > temp = (List<Object>)config;
			for( Object value : temp ){
				if( value instanceof String ){
					ret = ret || ((String) value).equals( service_or_queue );
				}else{
					ret = ret || dependent(	value , service_or_queue) ;
				}
			}
			return ret;
		}
		return ret;
	}
	
	@SuppressWarnings("unchecked")
	private static List<Object> dependent(Object config, Map<String , Object> service_or_queue) {
		// Tests each indexed id against config, which may be a single item or a whole list, and
		// returns the matching items in key-set order; an item in config matches its own id as
		// well.
		List<Object> list = new ArrayList<Object>();
		Set<String> keys = service_or_queue.keySet();
		for( String key : keys ){
			if( dependent(config , key) ){
				list.add(service_or_queue.get(key));
			}
		}
		return list;
	}
	
	private static List<Object> union(List<Object> left, List<Object> right) {
		// Merges both lists into one entry per id, with a right item replacing a left item of the
		// same id; every element must be a Map. Example: left [S1, S1] and right [S2] give [S1,
		// S2] in HashMap order.
		Map<String , Object> temp = new HashMap<String,Object>();
		for( Object o : left ){
			temp.put((String)((Map<String,Object>) o).get("id"), o );
		}
		
		for( Object o : right ){
			temp.put((String)((Map<String,Object>) o).get("id"), o );
		}
		return new ArrayList<Object>(temp.values());
	}
}
