package sum.depends;

import org.objectweb.asm.Type;

public class TypeNames {

	public static String toJavaName(Type type) {
		// Sorts without a case, such as METHOD, give an empty string. Object types keep the slash
		// form, e.g. java/lang/String.
		String result = "";
		switch (type.getSort()) {

		case Type.ARRAY:
			String elementType = TypeNames.toJavaName(type.getElementType());
			elementType += " []".repeat(type.getDimensions());
			result = elementType;
			break;
		case Type.BOOLEAN:
			result = "boolean";
			break;
		case Type.BYTE:
			result = "byte";
			break;
		case Type.CHAR:
			result = "char";
			break;
		case Type.DOUBLE:
			result = "double";
			break;
		case Type.FLOAT:
			result = "float";
			break;
		case Type.INT:
			result = "int";
			break;
		case Type.LONG:
			result = "long";
			break;
		case Type.SHORT:
			result = "short";
			break;
		case Type.VOID:
			result = "void";
			break;
		case Type.OBJECT:
			result = type.getInternalName();
			break;
		}
		return result;
	}

	//--------------------------------------------------------------------------------

	/**
	 * Checks whether an array descriptor fits the element kind of an array store opcode.
	 * @param type array store opcode
	 * @param name array descriptor
	 * @return true, if the descriptor fits the opcode.
	 */
	protected static boolean isArrayDescriptor(int type, String name) {
		boolean result = false;
		if (type == 83) { // AASTORE
			if (name.startsWith("[L") || name.startsWith("[[")) {
				result = true;
			}
		} else if (type == 79) { // IASTORE
			if (name.equals("[I")) {
				result = true;
			}
		} else if (type == 84) { // BASTORE
			if (name.equals("[B") || name.equals("[Z")) {
				result = true;
			}
		} else if (type == 85) { // CASTORE
			if (name.equals("[C")) {
				result = true;
			}
		} else if (type == 82) { // DASTORE
			if (name.equals("[D")) {
				result = true;
			}
		} else if (type == 81) { // FASTORE
			if (name.equals("[F")) {
				result = true;
			}
		} else if (type == 86) { // SASTORE
			if (name.equals("[S")) {
				result = true;
			}
		} else if (type == 80) { // LASTORE
			if (name.equals("[J")) {
				result = true;
			}
		}
		return result;
	}

}
//----------------------------------------------------------------------------------------
