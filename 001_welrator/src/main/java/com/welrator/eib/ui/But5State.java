package com.welrator.eib.ui;

import com.welrator.rmi.RemoteException;

/**
 * This button has 5 possible states: 0, 1, 2, 3 and 4. Each of these states 
 * consists of a virtual <b>click</b> (a few milliseconds down and up), 
 * <b>longClick</b> (500ms down and up), <b>pressX</b> (position up), 
 * <b>releaseX</b> (position down), <b>pressY</b> (position down), 
 * <b>releaseY</b> (position up) and <b>ultraLongClick</b> (1000ms down and up). 
 * X and Y are components or sides of the button. If an event handler is added
 * as a {@link Hnd5State}, all states and all actions may be processed. The
 * X component is for a vertical button it is up and for a left/right button
 * it is left. The Y component then is down or right. For a rectangle button
 * (like a 3-State button) the top-right corner is considered as "up" and the
 * left-bottom corner as "down". In the following table X and Y correspond
 * to the components up/down (rectangle button, 3-State-with-border) and
 * left/right.
 * <b>BEWARE:</b> The description only contains the possible actions and states,
 * the order is not always like the one below. For details on the actions for
 * the actual order, please read the appropriate hint texts:
 * <pre>
 *
 * Current    User                      Resulting
 * state      Action       Virtual Action   state
 *
 * 0          pressX       click            1  
 * 0          releaseX     click            0 
 * 0          pressY       click            2 
 * 0          releaseY     click            0 
 * 0          clickX                        1
 * 0          clickY                        2
 * 0          longClickX                    3
 * 0          longClickY                    4
 * 
 * 1          pressX                        3  
 * 1          releaseX     click            1 
 * 1          pressY                        1 
 * 1          releaseY     click            0 
 * 1          clickX       clickOn          0
 * 1          clickY                        2
 * 1          longClickX                    3
 * 1          longClickY                    4
 * 
 * 2          pressX                        2 
 * 2          releaseX     click            0 
 * 2          pressY                        4 
 * 2          releaseY     click            2 
 * 2          clickX                        1
 * 2          clickY       clickOn          0
 * 2          longClickX                    3
 * 2          longClickY                    4
 * 
 * 3          pressX                        3 
 * 3          releaseX     click            1
 * 3          pressY                        3 
 * 3          releaseY     click            1 
 * 3          clickX       clickOn          0
 * 3          clickY                        2
 * 3          longClickX                    3
 * 3          longClickY                    4
 *
 * 4          pressX                        4 
 * 4          releaseX     click            0 
 * 4          pressY                        4 
 * 4          releaseY     click            0 
 * 4          clickX                        1
 * 4          clickY       clickOn          0
 * 4          longClickX                    3
 * 4          longClickY                    4
 * </pre>
 */
public interface But5State extends UIComponent
{
    /**
     * This event is send, when the virtual state 1 was reached, either over the *Y clicks or by clicks in
     * *X area from state 0. It can also be send, if the button was in state 2 and the user releases the
     * button in the X area. The user can not distinguish this event from the others, he should not care 
     * anyway, he should keep in mind the state.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndUI
     */
    public void onClickUp  (HndUI control) throws RemoteException;
    
    /**
     * This event is send, when the virtual state 2 was reached, either over the *Y clicks or by clicks in
     * *X area from state 0. It can also be send, if the button was in state 1 and the user releases the
     * button in the Y area. The user can not distinguish this event from the others, he should not care 
     * anyway, he should keep in mind the state.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndUI
     */
    public void onClickDown(HndUI control) throws RemoteException;
    
    /**
     * This event is send, when the virtual state 0 was reached, either over the *Y clicks or by clicks in
     * *X area from state 3 or 4. 
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndUI
     */
    public void onClick    (HndUI control) throws RemoteException;
    
    /**
     * This event is send, when the current state was predecessed by state 1 or 3
     * and the person touches the state-button either on the Y side or in the
     * X side during at least 500 ms.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndUI
     */
    public void onLongClick(HndUI control) throws RemoteException;
    
    /**
     * This event is send, when the current state was predecessed by state 2 or 4
     * and the person touches the state-Button by X or Y during at least 500 ms.
     * 
     * @param control - The {@link HndUI} of the user interface button.
     * 
     * @see HndUI
     */
    public void onUltraLongClick(HndUI control) throws RemoteException;
    
    /**
     * This method adds a {@link Hnd5State}, it receives all events.
     * 
     * @param handler - The {@link Hnd5State} to be added.
     * 
     * @see Hnd5State
     */
    public void addHndState(Hnd5State handler) throws RemoteException;
}
