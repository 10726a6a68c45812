/*
 * Holds one edge as a start and end vertex plus a direction flag. The flag is true unless the
 * three-argument constructor sets it.
 */
package com.evtevia.lib.sourceengine.structBSP;

public class EdgeEntry {
	public VertexEntry start	=	null;
	public VertexEntry end		=	null;
	public boolean forward		=	true;
	
	public EdgeEntry() {
		
	}
	
	public EdgeEntry(VertexEntry s, VertexEntry e) {
		this.start	=	s;
		this.end	=	e;
	}
	
	public EdgeEntry(VertexEntry s, VertexEntry e, boolean forwardingEdge) {
		this.start		=	s;
		this.end		=	e;
		this.forward	=	forwardingEdge;
	}
	
}
