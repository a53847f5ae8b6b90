package gov.priretec.tsunami.utility.nc;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;

import ucar.ma2.Array;
import ucar.nc2.Attribute;
import ucar.nc2.Dimension;
import ucar.nc2.NetcdfFile;
import ucar.nc2.NetcdfFileWriteable;
import ucar.nc2.Variable;

public class NCUtil {
	public static void copyGlobalAttributes ( NetcdfFile sourceNcFile,
			NetcdfFileWriteable targetNcFile, Map<String, Object> override) {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        if (override != null) names.addAll(override.keySet());
        for (Attribute attr : sourceNcFile.getGlobalAttributes()) names.add(attr.getName());
        for (String name : names) {
        	if (override != null && override.containsKey(name)) {
            Object val = override.get(name);
            if (val == null) continue;
            if (val instanceof String)
            	targetNcFile.addGlobalAttribute(name, (String) val);
            else if (val instanceof Number)
            	targetNcFile.addGlobalAttribute(name, (Number) val);
            else if (val instanceof Array)
            	targetNcFile.addGlobalAttribute(name, (Array) val);
            else if (val.getClass().isArray()) {
            	targetNcFile.addGlobalAttribute(name, Array.factory(val));
            }
        	} else {
            Attribute attr = sourceNcFile.findGlobalAttribute(name);
            if (attr == null) continue;
            if(attr.isString())
            	targetNcFile.addGlobalAttribute(attr.getName(), attr.getStringValue());
            else if (attr.isArray() ) targetNcFile.addGlobalAttribute(attr.getName(), attr.getValues());
            else targetNcFile.addGlobalAttribute(attr.getName(), attr.getNumericValue());
        	}
        }
    }
    public static void copyDimensions(NetcdfFile sourceNcFile, NetcdfFileWriteable targetNcFile) {
        for (Dimension d : sourceNcFile.getDimensions())
        	targetNcFile.addDimension(d.getName(), d.getLength());
    }
    /**
	 * A slightly more tolerant dimension finder.
	 * 
	 * @param ncfile the source
	 * @param dimName the dimension name to locate
	 * @param ignoreCase should capitalization be ignored
	 * @return dimension or null, if not found
	 */
    public static Dimension findNcDimension(NetcdfFile ncfile, String dimName, boolean ignoreCase) {
        Dimension rv = ncfile.findDimension(dimName);
        if (rv != null) 
        	return rv;
        else if(ignoreCase) {
            for (Dimension d : ncfile.getDimensions()) 
            	if (d.getName().equalsIgnoreCase(dimName)) 
                    	return d;              	
            } 
        return null;
    }
    /**
	 * A slightly more tolerant dimension finder, ignoring capitalization.
	 * 
	 * @param ncfile the source
	 * @param dimName the dimension name to locate
	 * @return dimension or null, if not found
	 */
    public static Dimension findNcDimension(NetcdfFile ncfile, String dimName) {
    	return findNcDimension(ncfile, dimName, true);
    }
    
    /**
	 * A slightly more tolerant variable finder.
	 * 
	 * @param ncfile the source
	 * @param varName the variable name to locate
	 * @param ignoreCase should capitalization be ignored
	 * @return variable or null, if not found
	 */
    public static Variable findNcVariable(NetcdfFile ncfile, String varName, boolean ignoreCase) {
        Variable rv = ncfile.findVariable(varName);
        if (rv != null) 
        	return rv;
        else if(ignoreCase) {
            for (Variable v : ncfile.getVariables()) 
            	if (v.getName().equalsIgnoreCase(varName)) 
                    	return v;
            } 
        return rv;
    }
    /**
	 * A slightly more tolerant variable finder, ignoring capitalization.
	 * 
	 * @param ncfile the source
	 * @param varName the variable name to locate
	 * @return variable or null, if not found
	 */
    public static Variable findNcVariable(NetcdfFile ncfile, String varName) {
    	return findNcVariable(ncfile, varName, true);
    }
    public static void closeUnlimitedDimensions(NetcdfFile ncfile) {
		for (Iterator<Dimension> dims = ncfile.getDimensions().iterator(); dims.hasNext();) {
			dims.next().setUnlimited(false);
		}
	}
    
    public static void createOutputVariable(NetcdfFileWriteable targetNcFile, Variable srcVar)  {
		String varName = srcVar.getFullNameEscaped();
        targetNcFile.addVariable(varName, srcVar.getDataType(), srcVar.getDimensions());
    	for (Attribute attr : srcVar.getAttributes())  
        	if (attr.isString())
        		targetNcFile.addVariableAttribute(varName, attr.getName(), attr.getStringValue());
        	else if (attr.isArray()) targetNcFile.addVariableAttribute(varName, attr.getName(), attr.getValues());
        	else targetNcFile.addVariableAttribute(varName, attr.getName(), attr.getNumericValue());
	}
    public static void createOutputVariable(NetcdfFileWriteable targetNcFile, Variable srcVar, Dimension[] dims)  {
		String varName = srcVar.getFullNameEscaped();
        targetNcFile.addVariable(varName, srcVar.getDataType(), dims);
    	for (Attribute attr : srcVar.getAttributes())  
        	if (attr.isString())
        		targetNcFile.addVariableAttribute(varName, attr.getName(), attr.getStringValue());
        	else if (attr.isArray()) targetNcFile.addVariableAttribute(varName, attr.getName(), attr.getValues());
        	else targetNcFile.addVariableAttribute(varName, attr.getName(), attr.getNumericValue());
	}
  }
