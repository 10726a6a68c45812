/*
 * Plain data holder for one entity: its raw text block, property strings, classname and origin,
 * plus optional light and static-prop settings. The is-flags start false and lightExponent starts
 * at 2.0. Every other field stays unset until a caller fills it.
 */
package com.evtevia.lib.sourceengine.structBSP;

public class EntityEntry {
	public String textblock;
	public String[] properties;
	public String classname;
		
	public VertexEntry origin;
		
	public boolean isLightPoint						=	false;
	public boolean isLightSpot						=	false;
	public boolean isLightSpotPoint					=	false;
	public boolean isLightAmbient					=	false;
	public VertexEntry lightColor;
	public VertexEntry lightAmbient;
	public double lightIntensity;
	public double lightAmbientIntensity;
	public double lightSpotLightLengthStart;
	public double lightSpotLightLengthStop;
	public VertexEntry lightSpot;
	public double lightExponent						=	2.0;
	public double lightCone;
	public double lightConeLenght;
		
	public boolean isPropStatic						=	false;
	public VertexEntry propAngle;
	public String propName;
}
