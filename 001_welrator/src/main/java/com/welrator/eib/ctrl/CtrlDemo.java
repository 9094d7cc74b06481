/*
 * Wires a fixed closed-loop control chain into a Project out of virtual devices, with bus objects
 * as the ends. A Counter driven by the up/down command gives the wanted value. A Pooler reads the
 * current value, and an OpAmp takes wanted minus current. The error goes straight to one Range and
 * through an Inverter to a second Range, so each output sees one sign of it. TestConsumer
 * instances are attached to each stage's signal.
 */
package com.welrator.eib.ctrl;

import com.welrator.eib.DeviceObject;
import com.welrator.eib.EibException;
import com.welrator.eib.Project;
import com.welrator.eib.TestConsumer;
import com.welrator.eib.VDevice;
import com.welrator.eib.VLink;

/**
 * Регулятор, управляющий клапаном. Вход сигналов - позиция клапана в процентах
 * и команда, открыть/закрыть, а также голый клапан
 * Входы устройства:
 * upDownCommand
 * currentValue
 * 
 * Выходы устройства:
 * posControl - плюсовое управление
 * negControl - минусовое управление
 */
public class CtrlDemo
{
  private CtrlDemo()
  {
  }
  
  public static void createControlSystem(Project prj,
                                   DeviceObject upDownCommand,
                                   DeviceObject curValue,
                                   DeviceObject posControl,
                                   DeviceObject negControl) throws EibException
  {
    // Both inputs are required; without them nothing is added to the project, while either output
    // may be missing.
    if (curValue == null || upDownCommand == null)
    {
      System.out.println("Input signals are not defined!");
      return;
    }
    
    // 1. Запрашиваем значение
    Counter neededValue = new Counter(25.0, 0.25);
    neededValue.setDevName("neededValue");
    VDevice vd_neededValue = new VDevice(neededValue);
    prj.addVDevice(vd_neededValue);
    // Bus objects are linked with a null port name, and virtual devices with named ports such as
    // "UpDown", "In" and "Out".
    prj.addVLink(new VLink(upDownCommand.getId(), null, vd_neededValue.getId(), "UpDown"));
    
    // 2. Опрашиваем шину на текущее значение
    Pooler periodicCurValue = new Pooler(5.0);
    periodicCurValue.setDevName("periodicCurValue");
    VDevice vd_periodicCurValue = new VDevice(periodicCurValue);
    prj.addVDevice(vd_periodicCurValue);
    prj.addVLink(new VLink(curValue.getId(), null, vd_periodicCurValue.getId(), "In"));
    
    // 3. Вычитаем заказанное - текущее
    OpAmp errorAmp = new OpAmp(150.0);
    errorAmp.setDevName("errorAmp");
    VDevice vd_errorAmp = new VDevice(errorAmp);
    prj.addVDevice(vd_errorAmp);
    prj.addVLink(new VLink(vd_neededValue.getId(), "Out", vd_errorAmp.getId(), "PosIn"));
    // The wanted value enters the non-inverting input and the current value the inverting one, so
    // a positive error means the current value is below the wanted value.
    prj.addVLink(new VLink(vd_periodicCurValue.getId(), "Out", vd_errorAmp.getId(), "NegIn"));
    
    // 4. Инвертируем
    Inverter negInv = new Inverter();            // за вычетом!
    negInv.setDevName("negInv");
    VDevice vd_negInv = new VDevice(negInv);
    prj.addVDevice(vd_negInv);
    prj.addVLink(new VLink(vd_errorAmp.getId(), "Out", vd_negInv.getId(), "In"));
    
    // 5. Отрезаем плюсовые значения (плюс)
    Range posRange = new Range(0.0, 255.0);
    posRange.setDevName("posRange");
    VDevice vd_posRange = new VDevice(posRange);
    prj.addVDevice(vd_posRange);
    // posRange is fed the raw error while negRange is fed the inverted error, so the two 0..255
    // ranges act on opposite signs of the same error.
    prj.addVLink(new VLink(vd_errorAmp.getId(), "Out", vd_posRange.getId(), "In"));
    
    // 6. Отрезаем минусовые значения (минус)
    Range negRange = new Range(0.0, 255.0);      // за вычетом!
    negRange.setDevName("negRange");
    VDevice vd_negRange = new VDevice(negRange);
    prj.addVDevice(vd_negRange);
    prj.addVLink(new VLink(vd_negInv.getId(), "Out", vd_negRange.getId(), "In"));
    
    // 7. Выводим
    if (posControl != null && posControl.isConsumer())
      prj.addVLink(new VLink(vd_posRange.getId(), "Out", posControl.getId(), null));
    if (negControl != null && negControl.isConsumer())
      prj.addVLink(new VLink(vd_negRange.getId(), "Out", negControl.getId(), null));
    
    // Test
    upDownCommand.addConsumer(new TestConsumer("upDownCommand"));
    curValue.addConsumer(new TestConsumer("currentValue"));
    neededValue.getOutput().addConsumer(new TestConsumer("neededValue"));
    errorAmp.getOutput().addConsumer(new TestConsumer("errorAmp"));
    negInv.getOutput().addConsumer(new TestConsumer("errorAmpInverted"));
    posRange.getOutput().addConsumer(new TestConsumer("posControl"));
    negRange.getOutput().addConsumer(new TestConsumer("negControl"));
  }
  
}
