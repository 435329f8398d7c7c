// Stands in for Minecraft's net.minecraft.gametest.framework.GameTestRegistry.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import net.minecraft.world.level.block.Rotation;

public class GameTestRegistry {
    private static final Collection<TestFunction> TEST_FUNCTIONS = new ArrayList<>();
    private static final Set<String> TEST_CLASS_NAMES = new LinkedHashSet<>();

    public static void register(Class<?> testClass) {
        for (Method method : testClass.getDeclaredMethods()) {
            register(method);
        }
    }

    @SuppressWarnings("unchecked")
    public static void register(Method method) {
        String className = method.getDeclaringClass().getSimpleName();
        GameTest gameTest = method.getAnnotation(GameTest.class);
        if (gameTest != null) {
            TEST_FUNCTIONS.add(turnMethodIntoTestFunction(method, gameTest));
            TEST_CLASS_NAMES.add(className);
        }
        if (method.getAnnotation(GameTestGenerator.class) != null) {
            Object result = invoke(method, null);
            if (result instanceof Collection<?> functions) {
                for (Object function : functions) {
                    if (function instanceof TestFunction testFunction) {
                        TEST_FUNCTIONS.add(testFunction);
                    }
                }
                TEST_CLASS_NAMES.add(className);
            }
        }
    }

    public static Collection<TestFunction> getAllTestFunctions() {
        return Collections.unmodifiableCollection(TEST_FUNCTIONS);
    }

    public static Optional<TestFunction> findTestFunction(String testName) {
        return TEST_FUNCTIONS.stream().filter(function -> function.testName().equalsIgnoreCase(testName)).findFirst();
    }

    private static TestFunction turnMethodIntoTestFunction(Method method, GameTest gameTest) {
        String className = method.getDeclaringClass().getSimpleName().toLowerCase(Locale.ROOT);
        String testName = className + "." + method.getName().toLowerCase(Locale.ROOT);
        String template = gameTest.template().isEmpty() ? testName : gameTest.template();
        if (!gameTest.templateNamespace().isEmpty()) {
            template = gameTest.templateNamespace() + ":" + template;
        }
        Rotation rotation = switch (gameTest.rotationSteps() & 3) {
            case 1 -> Rotation.CLOCKWISE_90;
            case 2 -> Rotation.CLOCKWISE_180;
            case 3 -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
        return new TestFunction(gameTest.batch(), testName, template, rotation, gameTest.timeoutTicks(), gameTest.setupTicks(),
                gameTest.required(), gameTest.manualOnly(), gameTest.attempts(), gameTest.requiredSuccesses(), gameTest.skyAccess(),
                helper -> invoke(method, helper));
    }

    private static Object invoke(Method method, Object argument) {
        try {
            method.setAccessible(true);
            Object instance = Modifier.isStatic(method.getModifiers()) ? null : method.getDeclaringClass().getConstructor().newInstance();
            return argument == null ? method.invoke(instance) : method.invoke(instance, argument);
        } catch (InvocationTargetException error) {
            if (error.getCause() instanceof RuntimeException runtime) {
                throw runtime;
            }
            throw new RuntimeException(error.getCause());
        } catch (ReflectiveOperationException error) {
            throw new RuntimeException(error);
        }
    }
}
