package sum.jli.instrumentor;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.commons.AdviceAdapter;

import sum.cside.Repository;

/**
 * Detects the main method in a class of the analyzed java program
 */
public class MainClassDetector {
	private boolean mainClassFound;

	boolean isMainClassFound() {
		return mainClassFound;
	}

	/**
	 * Scans the given class and records its name if it declares a main method
	 * @param className - the name of the scanned class
	 * @param classBytes   class file content
	 */
	public MainClassDetector(String className, byte[] classBytes)  {
		ClassReader reader = null;
		ClassVisitor visitor = null;
		try {
			reader = new ClassReader(classBytes);
			final ClassWriter writer = new ClassWriter(0);
			visitor = new ClassVisitor(Opcodes.ASM9, writer) {
				/**
				 * Visits programs methods
				 * @param access
				 * @param name
				 * @param descriptor
				 * @param signature
				 * @param exceptions
				 * @return method visitor, wrapped for concrete non-synthetic methods
				 */
				@Override
				public MethodVisitor visitMethod(
						final int access, final String name, final String descriptor,
						final String signature, final String[] exceptions) {
					MethodVisitor mv = super.visitMethod(access, name, descriptor,
							signature, exceptions);
					if ((mv == null) || (access & (Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNTHETIC)) > 0) {
						return mv;
					}
					return new AdviceAdapter(Opcodes.ASM9, mv, access, name, descriptor) {
						/**
						 * On method entry checks if the current method is main, sets main class flag and full class name
						 */
						@Override
						public void onMethodEnter() {
							if(!mainClassFound){
								if(name.equals("main") && descriptor.equals("([Ljava/lang/String;)V") && (access & (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) == (Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC)) {
									Repository.setMainMethodClassName(className);
									mainClassFound = true;
								}
							}
						}
					};
				}

			};
			reader.accept(visitor,  ClassReader.EXPAND_FRAMES);
		} catch (Exception e) { 
			// classes that cannot be parsed are ignored
		}
	}
}
