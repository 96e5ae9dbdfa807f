/*
 * Holds either an XPDL DataField or a FormalParameter, so callers such as ParseUtils can ask for a
 * variable's data type without caring which kind of variable they were given.
 */
package com.talrarex.util;

import java.beans.ConstructorProperties;

import org.enhydra.shark.xpdl.elements.DataField;
import org.enhydra.shark.xpdl.elements.DataType;
import org.enhydra.shark.xpdl.elements.FormalParameter;

public class VariableWrapper {
  private DataField dataField;
  private FormalParameter formalParameter;
  
  public VariableWrapper(DataField dataField)
  {
      this.dataField = dataField;
  }

  public VariableWrapper(FormalParameter formalParameter)
  {
      this.formalParameter = formalParameter;
  }

  /**
   * The annotation lets bean tooling map these two arguments to the dataField and formalParameter
   * properties.
   */
  @ConstructorProperties({"dataField", "formalParameter"})
  public VariableWrapper(DataField dataField, FormalParameter formalParameter)
  {
      this.dataField = dataField;
      this.formalParameter = formalParameter;
  }
    
  /**
   * When both are set, the data field wins. When neither is set, this returns null; callers can
   * check isEmpty first to avoid that case.
   */
  public DataType getDataType()
  {
    if(this.dataField != null)
    {
      return this.dataField.getDataType();
    }
    else if (this.formalParameter != null)
    {
      return this.formalParameter.getDataType();
    }
    
    return null;
  }
  
  public boolean isEmpty()
  {
    return this.dataField == null && this.formalParameter == null;
  }
  
  public DataField getDataField()
  {
      return this.dataField;
  }
  
  public FormalParameter getFormalParameter()
  {
      return this.formalParameter;
  }

  public void setDataField(DataField dataField)
  {
      this.dataField = dataField;
  }

  public void setFormalParameter(FormalParameter formalParameter)
  {
      this.formalParameter = formalParameter;
  }
}
