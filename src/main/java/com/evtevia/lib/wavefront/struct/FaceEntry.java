/*
 * Holds one polygon: its corner vertices in order and the flat normal they share.
 */
package com.evtevia.lib.wavefront.struct;

import java.util.ArrayList;

public class FaceEntry
{
	public VertexEntry normal;
	public ArrayList<VertexEntry> vertices = new ArrayList<VertexEntry>(4);
}
