/*
 * Ordered collection of warm-up steps that rebuilds its order from the steps' WarmUpStep
 * annotations after every addition. A rebuild first places each step with a nonzero priority,
 * highest priority first. It then inserts each step with priority zero before or after the step
 * whose class its annotation names. Iteration returns the list as it stood after the last rebuild.
 */
package com.cyviria.arq.commons.warmup;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provee la lista de clases de inicialización para el proceso de warmup, 
 * convenientemente ordenados.
 */
public class WarmUpStepList implements Iterable<WarmUpStepInteface> {
    
    private ArrayList<WarmUpStepInteface> warmUpSteps = new ArrayList<WarmUpStepInteface>();
    /**
     * Static lock, so additions are serialized across all instances, not just within one list.
     */
    private static final Object FLAG_REORDER = new Object();
    
    public void addStep(WarmUpStepInteface step) {
        synchronized(FLAG_REORDER) {
            warmUpSteps.add(step);
            reorder();
        }
    }
    
    private void reorder() {
        ArrayList<WarmUpStepInteface> oldWarmUpSteps = new ArrayList<WarmUpStepInteface>(warmUpSteps);
        // Each rebuild starts from an empty list and reinserts from the snapshot, so placement
        // depends only on the annotations and the snapshot order.
        warmUpSteps.clear();
        
        WarmUpStep warmUpStepInfo;
        
        for (WarmUpStepInteface step : oldWarmUpSteps) {
            warmUpStepInfo = getWarmUpAnnotation(step);
            
            // The annotation's default priority is MIN_PRIORITY, so a step is placed here unless
            // it sets priority to zero explicitly.
            if (warmUpStepInfo.priority() != WarmUpStep.NO_PRIORITY) {
                addWithPriority(step, warmUpStepInfo.priority());
            }
        }
        
        int priority;
        Class<? extends WarmUpStepInteface> beforeStepClass;
        Class<? extends WarmUpStepInteface> afterStepClass;
        
        for (WarmUpStepInteface step : oldWarmUpSteps) {
            warmUpStepInfo = getWarmUpAnnotation(step);
            
            priority = warmUpStepInfo.priority();
            beforeStepClass = warmUpStepInfo.beforeStepClass();
            afterStepClass = warmUpStepInfo.afterStepClass();
            
            // Before and after are used only for zero-priority steps, and before wins when both
            // are set. These steps are placed after all prioritized steps, so they can refer to
            // them.
            if (priority == WarmUpStep.NO_PRIORITY 
                    && beforeStepClass != WarmUpStep.NULL_STEP_CLASS) {
                addUsingBeforeOrderDefinition(step, beforeStepClass);
            }
            else if (priority == WarmUpStep.NO_PRIORITY 
                    && afterStepClass != WarmUpStep.NULL_STEP_CLASS) {
                addUsingAfterOrderDefinition(step, afterStepClass);
            }
        }
    }
    
    private void addWithPriority(WarmUpStepInteface step, int priority) {
        WarmUpStepInteface oldStep;
        WarmUpStep warmUpStepInfo;
        
        for (int idx = 0; idx < warmUpSteps.size(); idx++) {
            oldStep = warmUpSteps.get(idx);
            warmUpStepInfo = getWarmUpAnnotation(oldStep);
            
            final int oldStepPriority = warmUpStepInfo.priority();
            
            // Strict comparison keeps equal priorities in insertion order. With priorities 5, 3, 1
            // already placed, a new 3 lands at index 2, giving 5, 3, 3, 1.
            if (oldStepPriority < priority) {
                warmUpSteps.add(idx, step);
                return;
            }
        }
        
        warmUpSteps.add(step);
    }
    
    private void addUsingBeforeOrderDefinition(WarmUpStepInteface step, 
                                               Class<? extends WarmUpStepInteface> beforeStepClass) {
        WarmUpStepInteface oldStep;
        Class<? extends WarmUpStepInteface> oldStepClass;
        
        for (int idx = 0; idx < warmUpSteps.size(); idx++) {
            oldStep = warmUpSteps.get(idx);
            oldStepClass = (Class<? extends WarmUpStepInteface>) oldStep.getClass();
            
            // Classes are compared by identity with each placed step's runtime class. If no placed
            // step matches, the new step is appended at the end.
            if (oldStepClass == beforeStepClass) {
                warmUpSteps.add(idx, step);
                return;
            }
        }
        
        warmUpSteps.add(step);
    }
    
    private void addUsingAfterOrderDefinition(WarmUpStepInteface step, 
                                              Class<? extends WarmUpStepInteface> afterStepClass) {
        WarmUpStepInteface oldStep;
        Class<? extends WarmUpStepInteface> oldStepClass;
        
        // Stopping one short of the end changes nothing: a match on the last element would insert
        // at the end, which the fallback append also does.
        for (int idx = 0; idx < warmUpSteps.size() - 1; idx++) {
            oldStep = warmUpSteps.get(idx);
            oldStepClass = (Class<? extends WarmUpStepInteface>) oldStep.getClass();
            
            if (oldStepClass == afterStepClass) {
                warmUpSteps.add(idx + 1, step);
                return;
            }
        }
        
        warmUpSteps.add(step);
    }
    
    @Override
    public Iterator<WarmUpStepInteface> iterator() {
        return warmUpSteps.iterator();
    }
    
    private WarmUpStep getWarmUpAnnotation(final WarmUpStepInteface warmUpStepInterface) {
        return warmUpStepInterface.getClass().getAnnotation(WarmUpStep.class);
    }
}
