package com.welrator.ttplay;

import com.welrator.tp.comp.Rect;

public class Test {
	
	/**
	 * The stream URLs: the arguments, else these. Two of the four entries are the same address, so
	 * with idx cycling, every other stream in the grid plays it.
	 */
	static String[] urls = { "http://192.168.20.101:8081/", 
							"http://203.0.113.10/axis-cgi/mjpg/video.cgi?camera=1&resolution=CIF",
							"http://192.168.20.101:8081/", 
							"http://203.0.113.11/axis-cgi/mjpg/video.cgi?camera=1&resolution=CIF" };

	public static void main(String[] args) throws Exception {
		if (args.length > 0)
			urls = args;
		
		TtPlay ttplay = TtPlay.getInstance();
		ttplay.start(); 
		
		int idx = 0;
		for(int cnt=1; cnt<=50; cnt++)
		{
			
			System.out.println("Iteration #"+cnt+" ... start streams!"); 
			for(int x = 0; x<4;x++)
				for(int y = 0; y<3;y++)
				{
					String name = "tst"+String.valueOf(x)+String.valueOf(y);
					// A 4x3 grid of 200x200 windows, e.g. x=3,y=2 gives the window at (600,400).
					Rect r = new Rect(x*200, y*200, 200, 200);
					// idx is never reset, so the URL assigned to a given cell shifts by 12 per
					// iteration; with 4 URLs (or any count dividing 12) each cell keeps the same URL.
					String url = urls[(idx++) % urls.length];
					 
					ttplay.play(name, r, "mjpeg", url, true); 
				}
		
			Thread.sleep(5000);
			
			for(int x = 0; x<4;x++)
				for(int y = 0; y<3;y++)
				{
					String name = "tst"+String.valueOf(x)+String.valueOf(y); 
					// pause removes the stream from the map, so a restart of the service does not
					// replay it.
					ttplay.pause(name); 
				}
		
			
		}
		
		ttplay.stop(); 
	}

}
