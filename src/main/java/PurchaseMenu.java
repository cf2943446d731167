/*
 * Full-screen shop menu with two items, full health and three grenades, at indices 1 and 3 of
 * menuItems. The cursor moves between them, and a confirm key passes the choice to the engine's
 * MenuCanvas by setting selectedItem (2 or 4) and calling enterGame, which shows the SMS prompt.
 * Key 21 returns to the engine canvas, or from mode 1 back to mode 0. The item list is drawn only
 * while the static purchaseHidden flag is false.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PurchaseMenu extends Canvas{ 
    Display display; 
    Image pictogram; 
    GameMidlet midlet; 
    String[] menuItems; 
    /**
     * Moves only between 1 and 3, the two rows that hold items; the other rows are blank.
     */
    int cursor = 1;  
    int screenWidth;        
    int screenHeight;       
    int mode = 0; 
    /**
     * Static so other code can show or hide the list without this instance; while true, mode 0
     * draws only the frame.
     */
    public static boolean purchaseHidden = true;
  
    PurchaseMenu(GameMidlet midlet, Display display) { 
        this.setFullScreenMode(true); 
               
        this.display = display; 
        this.midlet = midlet; 
             
        screenWidth  = 176; 
        screenHeight = 208; 
             
        try              
        {      
            pictogram = Image.createImage("/piktogramka-1.png");         
        }         
        catch(Exception e)         
        {         
            System.out.println("加载图片有问题");          
        }            
             
        menuItems = new String[7]; 
        menuItems[0] = new String("  "); 
        menuItems[1] = new String("    购买  加  满血"); 
        menuItems[2] = new String("  "); 
        menuItems[3] = new String("    购买 三个 手雷"); 
        menuItems[4] = new String("  ");
        menuItems[5] = new String("  ");
        menuItems[6] = new String("  ");
    } 
    
	public final void paint(Graphics g){ 
        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                
	    switch(mode) { 
	        case 0: 
	            drawFrame(g);
	            if(!PurchaseMenu.purchaseHidden){
		            for(int i = 1; i < 7; i++) 
		                g.drawString(menuItems[i], screenWidth/2, 20 + i*20, 17); 						//ANCHOR_TOP_HCENTER
		            // Rows are at y = 20 + i*20, so the pictogram at cursor*20 + 19 sits one pixel
		            // above its row: cursor 3 gives y 79 against the row at 80. It is drawn 40
		            // pixels left of centre.
		            g.drawImage(pictogram, screenWidth/2 -40, cursor*20 + 19, 17);
		            g.drawString("返回",0,screenHeight,36);				//ANCHOR_BOTTOM_LEFT
		         	g.drawString("购买",screenWidth,screenHeight,40);	//ANCHOR_BOTTOM_RIGHT
	            }
	            break; 
	        case 1: 
	            drawFrame(g);
	            g.drawString("11111111,", screenWidth/2, screenHeight/2 - 20, 17); 
	            g.drawString("22222222,", screenWidth/2, screenHeight/2, 17); 
	            g.drawString("33333333,", screenWidth/2, screenHeight/2 + 20, 17); 
	            g.drawString("返回",screenWidth,screenHeight,40);
	            break; 
	    } 
	     
	    // Calling repaint inside paint schedules another paint, so the canvas redraws all the
	    // time.
	    repaint();	    
	} 		
	
	public final void keyPressed(int keyCode) {
		// Key codes are compared by absolute value. Key 21 is handled before the mode switch, so
		// it works in every mode.
		keyCode = Math.abs(keyCode);
		switch (keyCode) {
		case 21:
			goBack(); 
			break;  
		default:
			break ;	
		}
		switch(mode) {
			case 0:
				switch(keyCode){
					// Key 1 and key 6 step between the two rows and wrap around: from 1, key 1
					// goes to 3, and from 3, key 6 goes back to 1.
					case 1:
		    			if(cursor==1)
	    					cursor = 3;
		    			else
			    			cursor -= 2;
						break; 
					case 6:
		    			if(cursor==3)
	    	    			cursor = 1;
		    			else
		        			cursor += 2;
						break;
					// Both 20 and 22 confirm the row under the cursor.
					case 20:
					case 22:
						switch(cursor){
							case 1:
								buyFullHealth();
								break;
							case 3:
								buyGrenadePack();
								break;
							default:
								break;
						}
					default:
						break;
		    	}		
		    	break;
		    	
		  	default:
		  		break;
		 	}
		 	repaint();
	}
	
	/**
	 * selectedItem 2 opens MenuCanvas prompt state 12, whose successful send ends in fillBlood.
	 */
	private void buyFullHealth(){
		midlet.engine.menuCanvas.selectedItem = 2;
		midlet.engine.menuCanvas.enterGame();
	}
	
	/**
	 * selectedItem 4 opens MenuCanvas prompt state 13, whose successful send ends in buyGrenades.
	 */
	private void buyGrenadePack(){
		midlet.engine.menuCanvas.selectedItem = 4;
		midlet.engine.menuCanvas.enterGame();
	}
    
    /**
     * In mode 0 this leaves the menu and shows the engine canvas.
     */
    private void goBack(){
    	if(mode==1)
    		mode = 0;
    	else{
	    	display.setCurrent(midlet.engine);
    	}	
    }
    
	/**
	 * Fills the whole screen and then a rectangle inset by 6 pixels, both in the same blue. It
	 * leaves the colour set to pale yellow for the text drawn afterwards.
	 */
	private void drawFrame(Graphics g){
		g.setColor(0,91,170);
    	g.fillRect(0, 0, screenWidth, screenHeight);			
    	
    	g.setColor(0, 0, 0);
    	g.setColor(0,91,170);
    	g.fillRect(6, 6, screenWidth-12, screenHeight-12);			
    	
    	g.setColor(255, 255, 214);
    	
    }
    
    /**
     * Always resets to the item list (mode 0) before showing the menu.
     */
    public final void showMenu(){
    	mode = 0;
    	display.setCurrent(this);
    }
}
