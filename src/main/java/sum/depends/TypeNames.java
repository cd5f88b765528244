/*
 * Converts ASM Type values into Java-style type names and checks whether an array descriptor fits
 * the element kind of an array store opcode. Both are static, stateless helpers; toJavaName calls
 * itself once to name an array's element type.
 */
package sum.depends;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

public class TypeNames {

	public static String toJavaName(Type type) {
		// Sorts not listed in the switch, such as METHOD, leave this empty string as the result.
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
			// Object types keep the slash-separated internal form, e.g. java/lang/String, not the
			// dotted name.
			result = type.getInternalName();
			break;
		}
		return result;
	}

	//--------------------------------------------------------------------------------

	/**
	 * Checks whether an array descriptor fits the element kind of an array store opcode.
	 * @param opcode array store opcode
	 * @param name array descriptor
	 * @return true, if the descriptor fits the opcode.
	 */
	protected static boolean isArrayDescriptor(int opcode, String name) {
		boolean result = false;
		if (opcode == Opcodes.AASTORE) {
			// AASTORE fits object arrays and any nested array, since an inner array is itself a
			// reference element.
			if (name.startsWith("[L") || name.startsWith("[[")) {
				result = true;
			}
		} else if (opcode == Opcodes.IASTORE) {
			if (name.equals("[I")) {
				result = true;
			}
		} else if (opcode == Opcodes.BASTORE) {
			// BASTORE stores both byte and boolean arrays, so [B and [Z both fit.
			if (name.equals("[B") || name.equals("[Z")) {
				result = true;
			}
		} else if (opcode == Opcodes.CASTORE) {
			if (name.equals("[C")) {
				result = true;
			}
		} else if (opcode == Opcodes.DASTORE) {
			if (name.equals("[D")) {
				result = true;
			}
		} else if (opcode == Opcodes.FASTORE) {
			if (name.equals("[F")) {
				result = true;
			}
		} else if (opcode == Opcodes.SASTORE) {
			if (name.equals("[S")) {
				result = true;
			}
		} else if (opcode == Opcodes.LASTORE) {
			if (name.equals("[J")) {
				result = true;
			}
		}
		// Any other opcode, including ones that are not array stores, gives false.
		return result;
	}

}
//----------------------------------------------------------------------------------------
