package com.welrator.eib.ctrl;

/**
 * Блок деления
 * 
 * Входы In1 - делимое, In2 - делитель
 * 
 * Выход - частное
 * 
 */
public class Divide extends MathOp {
	
	public String getDevTypeName() {	
		return str("div.name");
	}

	protected String getResourceKeyPrefix(){
		return "div";
	}

	/**
	 * Plain double division: a zero divisor gives infinity or NaN, with no exception.
	 */
	protected double calc(double in1,double in2){
		return in1/in2;
	}
	
}
