/*
 * Serves the visualizer's browser pages through one source method that branches on the "action"
 * argument. The "root" branch runs any control command posted in the form and then renders the
 * trace list. The other branches split the "entity" argument into a trace id and an optional
 * request id, fetch that trace's data from the "visualizer" endpoint with action2 "Data", and
 * either transform it with XSLT stylesheets or pass the endpoint's answer straight through.
 * Transformed pages keep the representation class the caller asked for and carry the
 * WrappedControlPanel header. The class has no fields, so each call works only on its own request
 * context.
 */
package org.teldafen.dorvitor.visualizer;

import org.dorvitor.layer0.nkf.INKFRequest;
import org.dorvitor.layer0.nkf.INKFRequestContext;
import org.dorvitor.layer0.nkf.INKFRequestReadOnly;
import org.dorvitor.layer0.nkf.INKFResponse;
import org.dorvitor.layer0.nkf.INKFResponseReadOnly;
import org.dorvitor.layer0.representation.IBinaryStreamRepresentation;
import org.dorvitor.layer0.representation.IHDSNode;
import org.dorvitor.layer0.util.Utils;
import org.dorvitor.module.standard.endpoint.StandardAccessorImpl;
import org.w3c.dom.Document;

public class VisualizerExplorerViewAccessor extends StandardAccessorImpl
{
	public VisualizerExplorerViewAccessor()
	{
		// Declared thread safe because no state is kept between calls.
		declareThreadSafe();
	}

	public void onSource( INKFRequestContext aHelper ) throws Exception
	{
		INKFRequestReadOnly req = aHelper.getThisRequest();
		String actionName = req.getArgumentValue("action");
		if (actionName.equals("root"))
		{
			// Form fields use "action2" so they don't collide with the "action" argument this
			// accessor is called with.
			IHDSNode param = (IHDSNode)aHelper.source("httpRequest:/params", IHDSNode.class);
			Object action = param.getFirstValue("action2");

			//control actions posted from the traces page
			if ("clear".equals(action))
			{
				aHelper.source("active:visualizerClear");
			}
			else if ("start".equals(action))
			{
				aHelper.source("active:visualizerStart");
			}
			else if ("stop".equals(action))
			{
				aHelper.source("active:visualizerStop");
			}
			else if ("upload".equals(action))
			{
				// The uploaded file is read as a binary stream and handed to the load service by
				// value.
				IBinaryStreamRepresentation rep = (IBinaryStreamRepresentation)aHelper.source("httpRequest:/upload/uploaded", IBinaryStreamRepresentation.class);
				INKFRequest subreq = aHelper.createRequest("active:visualizerLoad");
				subreq.addArgumentByValue("data", rep);
				aHelper.issueRequest(subreq);
			}
			else if ("cache".equals(action))
			{
				// Clears the kernel's entire representation cache, not just entries made by the
				// visualizer.
				aHelper.getKernelContext().getKernel().getRepresentationCache().clear();
			}
			
			// The filter is set after the command and before rendering, so the list shown below
			// already uses the new match string.
			String matchString = (String)param.getFirstValue("match");
			if (matchString != null)
			{
				INKFRequest subreq = aHelper.createRequest("active:visualizerSetFilter");
				subreq.addArgumentByValue("data", matchString);
				aHelper.issueRequest(subreq);
			}
		
			// Runs for every root request, whether or not a command or filter was posted.
			generateTracesView(aHelper);
		
		}
		else if (actionName.equals("deleteTrace"))
		{
			String traceId = req.getArgumentValue("entity");
			
			// deleteTrace has already sunk a redirect header, yet the trace list is still produced
			// as the body.
			deleteTrace(aHelper, traceId);
			
			generateTracesView(aHelper);
		
		}
		else if (actionName.equals("viewTrace"))
		{
			String entity = req.getArgumentValue("entity");
			
			// For entity "5/12" the trace id is "5" and root is "12"; for "5" alone root stays
			// null and the whole trace is shown.
			String[] entityBits = Utils.splitString(entity, "/");
			String root = entityBits.length > 1 ? entityBits[1]:null;
			generateTraceView(aHelper, entityBits[0], root);
		
		}
		else if (actionName.equals("saveTrace"))
		{
			String entity = req.getArgumentValue("entity");
		
			String[] entityBits = Utils.splitString(entity, "/");
			generateSaveResponse(aHelper, entityBits[0]);
		
		}
		else if (actionName.equals("viewRequest"))
		{
			String entity = req.getArgumentValue("entity");
		
			String[] entityBits = Utils.splitString(entity, "/");
			// This branch and the three after it read the second piece without a length check, so
			// the entity must contain a request id.
			generateDetailView(aHelper, entityBits[0], entityBits[1]);
		
		}
		else if (actionName.equals("viewResponse"))
		{
			String entity = req.getArgumentValue("entity");
		
			String[] entityBits = Utils.splitString(entity, "/");
			generateResponseView(aHelper, entityBits[0], entityBits[1]);
		
		}
		else if (actionName.equals("viewPrimary"))
		{
			String entity = req.getArgumentValue("entity");
		
			String[] entityBits = Utils.splitString(entity, "/");
			generatePrimaryView(aHelper, entityBits[0], entityBits[1]);
		
		}
		else if (actionName.equals("viewCallstack"))
		{
			String entity = req.getArgumentValue("entity");
		
			String[] entityBits = Utils.splitString(entity, "/");
			generateCallstackView(aHelper, entityBits[0], entityBits[1]);
		}
	}


	/**
	 * Two passes: the XSLT turns the visualizer data into a template, and XRL2 then resolves that
	 * template into the final page. No expiry is set here, unlike the single-trace views.
	 */
	private void generateTracesView(INKFRequestContext aHelper) throws Exception
	{
		INKFRequest req = aHelper.createRequest("active:xslt");
		req.addArgument("operator", "res:/estylesheets/styleTraces.xsl");
		req.addArgument("operand", "active:visualizerData");
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);
		
		req = aHelper.createRequest("active:xrl2");
		// The whole first response is passed as the template, not just its representation.
		req.addArgumentFromResponse("template", subResp);
		subResp = aHelper.issueRequestForResponse(req);
		
		INKFResponse respOut = aHelper.createResponseFrom(subResp);
		respOut.setHeader("WrappedControlPanel",true);
	}
	


	private void generateTraceView(INKFRequestContext aHelper, String aTraceId, String aRequestId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2","Data");
		subreq.addArgument("trace",aTraceId);
		// The data is requested as a DOM Document so it can be passed by value to the compiled
		// XSLT below.
		subreq.setRepresentationClass(Document.class);
		Document data = (Document)aHelper.issueRequest(subreq);
		
		INKFRequest req = aHelper.createRequest("active:xsltc");
		req.addArgument("operator","res:/estylesheets/styleTrace.xsl");
		// With no request id the stylesheet gets no "request" parameter.
		if (aRequestId != null) req.addArgumentByValue("request",aRequestId);
		req.addArgumentByValue("operand",data);
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);
		
		INKFResponse resp = aHelper.createResponseFrom(subResp);
		// An expiry of 0 marks the page as expired at once, so each view fetches the trace data
		// again.
		resp.setExpiry(0);
		resp.setHeader("WrappedControlPanel",true);
	}
	


	/**
	 * Uses the same stylesheet as the trace view, but with mode "callstack" and a request id that
	 * must be present.
	 */
	private void generateCallstackView(INKFRequestContext aHelper, String aTraceId, String aRequestId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2","Data");
		subreq.addArgument("trace",aTraceId);
		subreq.setRepresentationClass(Document.class);
		Document data = (Document)aHelper.issueRequest(subreq);
		
		INKFRequest req = aHelper.createRequest("active:xsltc");
		req.addArgument("operator", "res:/estylesheets/styleTrace.xsl");
		req.addArgumentByValue("request", aRequestId);
		req.addArgumentByValue("operand", data);
		req.addArgumentByValue("mode", "callstack");
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);
		
		INKFResponse resp = aHelper.createResponseFrom(subResp);
		resp.setExpiry(0);
		resp.setHeader("WrappedControlPanel",true);
	}
	


	private void generateDetailView(INKFRequestContext aHelper, String aTraceId, String aRequestId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2","Data");
		subreq.addArgument("trace",aTraceId);
		// The "detail" argument asks the endpoint for data about this one request within the
		// trace.
		subreq.addArgument("detail",aRequestId);
		subreq.setRepresentationClass(Document.class);
		Document data = (Document)aHelper.issueRequest(subreq);
		
		INKFRequest req = aHelper.createRequest("active:xsltc");
		req.addArgument("operator","res:/estylesheets/styleTrace.xsl");
		req.addArgumentByValue("request",aRequestId);
		req.addArgumentByValue("mode","subrequests");
		req.addArgumentByValue("operand",data);
		req.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());
		// First pass: styleTrace in "subrequests" mode builds a fragment listing this request's
		// subrequests.
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(req);
		
		INKFRequest req2 = aHelper.createRequest("active:xslt");
		req2.addArgument("operator","res:/estylesheets/styleDetail.xsl");
		req2.addArgumentByValue("operand",data);
		// Second pass: styleDetail combines the raw data with that fragment to make the detail
		// page.
		req2.addArgumentFromResponse("subrequests", subResp);
		req2.setRepresentationClass(aHelper.getThisRequest().getRepresentationClass());
		subResp = aHelper.issueRequestForResponse(req2);
		
		INKFResponse resp = aHelper.createResponseFrom(subResp);
		resp.setExpiry(0);
		resp.setHeader("WrappedControlPanel",true);
	}
	


	/**
	 * Returns the endpoint's answer unchanged, with no representation class, expiry or wrapper
	 * header set.
	 */
	private void generateResponseView(INKFRequestContext aHelper, String aTraceId, String aRequestId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2","Data");
		subreq.addArgument("trace",aTraceId);
		subreq.addArgument("response",aRequestId);
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(subreq);
		
		aHelper.createResponseFrom(subResp);
	}
	


	private void generatePrimaryView(INKFRequestContext aHelper, String aTraceId, String aRequestId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2","Data");
		subreq.addArgument("trace",aTraceId);
		// Same pass-through as the response view, but with the "primary" argument.
		subreq.addArgument("primary",aRequestId);
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(subreq);
		
		aHelper.createResponseFrom(subResp);
	}
	


	private void generateSaveResponse(INKFRequestContext aHelper, String aTraceId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		subreq.addArgument("action2","Data");
		subreq.addArgument("trace",aTraceId);
		// The "save" argument makes the endpoint produce a downloadable archive of the trace.
		subreq.addArgument("save","/save");
		INKFResponseReadOnly subResp = aHelper.issueRequestForResponse(subreq);
		
		// The pass-through response is created before the Content-Disposition header is sunk.
		aHelper.createResponseFrom(subResp);
		
		// The trace id is put in the download name, e.g. trace "3" gives dorvitor_trace_3.zip.
		aHelper.sink("httpResponse:/header/Content-Disposition", "attachment; filename=dorvitor_trace_"+aTraceId+".zip");
	}
	


	private void deleteTrace(INKFRequestContext aHelper, String aTraceId) throws Exception
	{
		INKFRequest subreq = aHelper.createRequestToEndpoint("visualizer");
		// Delete is sent as "action" with the id in "data", not as action2 "Data"; the endpoint's
		// response is ignored.
		subreq.addArgument("action","Delete");
		subreq.addArgument("data",aTraceId);
		aHelper.issueRequestForResponse(subreq);
		
		// After deleting, the browser is sent back to the visualizer page.
		aHelper.sink("httpResponse:/redirect", "/tools/ae/view/visualizer");
	}
}
