package ca.obtato.dao;

/**
 * Carries the java.sql.Types code used to bind a typed null.
 */
public class NullParmValue {
	int objectType;

	/**
	 * @return the objectType
	 */
	public int getObjectType() {
		return objectType;
	}

	/**
	 * @param objectType the objectType to set
	 */
	public void setObjectType(int objectType) {
		this.objectType = objectType;
	}

	public NullParmValue(int objectType) {
		setObjectType(objectType);
	}
}
