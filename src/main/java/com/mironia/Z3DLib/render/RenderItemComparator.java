/*
 * Orders render commands ascending by layer, then depth, then order, then state, so sorting groups
 * them in that priority.
 */
package com.mironia.Z3DLib.render;

import java.util.Comparator;

final class RenderItemComparator implements Comparator{

	private GL11Renderer renderer;

	RenderItemComparator(GL11Renderer renderer) {
		this.renderer=renderer;
	}

	public final int compare(Object o1, Object o2)
	{
		RenderCommand item1=(RenderCommand)o1;
		RenderCommand item2=(RenderCommand)o2;

		if(item1!=item2)
		{
			if(item1.layer==item2.layer)
			{
				if(item1.depth==item2.depth)
				{
					if(item1.order==item2.order)
					{
						// Commands equal on all four keys fall through to return 0, as does a
						// command compared with itself.
						if(item1.state==item2.state)
						{
						}
						else
						{
							return item1.state>=item2.state?1:-1;
						}
					}
					else
					{
						return item1.order>=item2.order?1:-1;
					}
				}
				else
				{
					return item1.depth>=item2.depth?1:-1;
				}
			}
			else
			{
				return item1.layer<item2.layer?-1:1;
			}			
		}
		return 0;
	}
}
