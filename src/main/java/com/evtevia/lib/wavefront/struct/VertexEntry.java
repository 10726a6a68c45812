/*
 * Holds one vertex: position, UV, normal and the 1-based indices assigned at export, with NaN and
 * -1 marking values that are not yet set.
 */
package com.evtevia.lib.wavefront.struct;

public class VertexEntry
{
	public long output_vertex_num=-1;
	public long output_normal_num=-1;
	public long output_uv_num=-1;

	public double x=Double.NaN, y=Double.NaN, z=Double.NaN;
	public double u=Double.NaN, v=Double.NaN;
	public double nx=Double.NaN, ny=Double.NaN, nz=Double.NaN;
	
	/**
	 * Copies a direction stored in another entry's x, y, z.
	 */
	public void setNormal(VertexEntry n)
	{
		this.nx=n.x;
		this.ny=n.y;
		this.nz=n.z;
	}

	public void setUV(VertexEntry n)
	{
		this.u=n.u;
		this.v=n.v;
	}

}
